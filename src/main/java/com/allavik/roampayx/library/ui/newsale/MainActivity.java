package com.allavik.roampayx.library.ui.newsale;

import android.os.Bundle;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.data.payment.PaymentTransaction;
import app.money.imaging.Logger;
import app.payment.tender.FragmentDescriptor;
import app.payment.tender.NewSaleFragment;
import app.reader.ui.BaseFragment;
import app.reader.ui.BaseReaderActivity;
import app.reader.ui.FragmentCallback;
import app.reader.ui.ThrottledClickListener;
import app.reader.ui.ThrottledItemClickListener;
import app.settings.flags.HiddenFlag;
import app.settings.flags.ReadOnlyFlag;
import app.terminal.config.TerminalConfig;

import java.math.BigDecimal;
import java.util.List;

/**
 * The home screen after login: a navigation drawer whose rows open the app's screens, New sale
 * first, and a logout button.
 */
public class MainActivity extends BaseReaderActivity implements FragmentCallback, FragmentManager.OnBackStackChangedListener {

    public static final String TAG = MainActivity.class.getSimpleName();
    private static final String SAVEKEY_SALE = "SAVEKEY_SALE";

    public PaymentTransaction sale;

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        initNavigationDrawer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cart 1, the cart the login screen empties, as in the app-link sale.
        sale = savedInstanceState != null ? (PaymentTransaction) savedInstanceState.getSerializable(SAVEKEY_SALE)
                : new PaymentTransaction(1L, 2, BigDecimal.ROUND_HALF_UP);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigationdrawer_home_button_content_description,
                R.string.navigationdrawer_home_button_content_description);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerList.setOnItemClickListener(ThrottledItemClickListener.wrap((parent, view, position, id) ->
                selectNavigationItem(position, (FragmentDescriptor) parent.getItemAtPosition(position))));
        findViewById(R.id.navigationdrawer_button_logout).setOnClickListener(ThrottledClickListener.wrap(v -> onLogoutRequested()));
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        if (savedInstanceState == null) {
            selectNavigationItem(0, (FragmentDescriptor) drawerList.getItemAtPosition(0));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVEKEY_SALE, sale);
    }

    /**
     * QuickFlow and the catalog follow the merchant's profile; history and reporting are always
     * there.
     */
    @Override
    public List<FragmentDescriptor> getNavigationItems() {
        TerminalConfig config = getTransaction();
        boolean quickFlow = ((ReadOnlyFlag) config.configs.get(TerminalConfig.ConfigKey.QUICKFLOW)).readOnly;
        // The inventory flag holds whether inventory management is on.
        boolean catalog = ((HiddenFlag) config.configs.get(TerminalConfig.ConfigKey.INVENTORY)).hidden;
        return CommonUtils.createNavigationItems(this, R.string.navigationdrawer_label_newsale, NewSaleFragment.class,
                quickFlow, true, catalog, true);
    }

    /**
     * Opens the row's screen as the only one on the stack, unless it is on top already.
     */
    public void selectNavigationItem(int position, FragmentDescriptor item) {
        drawerList.setItemChecked(position, true);
        drawerLayout.closeDrawer(drawerView);

        Fragment top = getTopFragment(getSupportFragmentManager());
        if (item.fragmentClass == null || top != null && top.getClass().equals(item.fragmentClass)) {
            return;
        }
        BaseFragment screen;
        try {
            screen = (BaseFragment) item.fragmentClass.newInstance();
        } catch (Exception e) {
            Logger.logException(TAG, e);
            return;
        }
        clearBackStack();
        actionBarTitle = screen.getScreenTitle(this);
        pushFragment(R.id.activity_main_container, screen, false);
    }

    /**
     * The drawer is open to use only on a drawer screen, with nothing pushed above it.
     */
    @Override
    public void onBackStackChanged() {
        setDrawerEnabled(getSupportFragmentManager().getBackStackEntryCount() == 0);
        setActionBarTitleToTopFragment(getSupportFragmentManager());
    }

    @Override
    public void onFragmentReady(Fragment fragment) {
        registerFragment(fragment);
    }

    @Override
    public PaymentTransaction getSale() {
        return sale;
    }
}
