/*
 * Lets the user choose between taking a picture with the camera and picking an existing image from
 * the gallery, using Intents supplied as fragment arguments. A button is enabled only when the
 * PackageManager resolves its Intent to at least one activity. The host context must implement
 * ImageSourceListener, which onAttach checks. The chosen Intent is passed back to the host for
 * launching. Dismissal is reported through onDialogDismissed only when neither source was chosen.
 */
package app.reader.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.BaseDialogFragment;
import app.util.StringUtils;

import java.util.List;

public final class ImageSourceDialog extends BaseDialogFragment implements View.OnClickListener
{
    /**
     * Set to true by both the camera and the gallery handlers, not just the camera one, and read
     * in onDismiss to suppress onDialogDismissed after any choice.
     */
    public boolean cameraChosen;
    public ImageSourceListener listener;


    public interface ImageSourceListener
    {
        public abstract void onDialogDismissed(DialogInterface dialog);
        public abstract void onCameraSelected(final Intent intent);
        public abstract void onBackPressed2();
        public abstract void onGallerySelected(final Intent intent);
    }

    // -------------------------------------------------------------------------
    // BaseDialogFragment Overrides
    // -------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.common_imagesource_dialogfragment, container, false);
        Bundle arguments = getArguments();
        // Missing arguments become an empty Bundle, so both Intents read as null and
        // canHandleIntent disables both buttons instead of throwing.
        if (arguments == null) arguments = new Bundle();

        if (view != null)
        {
            final ImageView leftButton = view.findViewById(R.id.actionbar_button_left);
            leftButton.setOnClickListener(ThrottledClickListener.wrap(this));
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setImageResource(R.drawable.backarrow_default);

            setHeaderText(view, R.string.getimage_dialog_title, null);

            // INVISIBLE hides the right action button but keeps its space in the layout, so the
            // header stays positioned as it would with the button shown.
            view.findViewById(R.id.actionbar_button_right).setVisibility(View.INVISIBLE);


            final Button cameraButton = view.findViewById(R.id.new_button);
            final Intent cameraIntent = arguments.getParcelable("argument_camera");
            if (canHandleIntent(cameraIntent))
            {
                cameraButton.setOnClickListener(ThrottledClickListener.wrap(v -> {
                    cameraChosen = true;
                    // The dialog does not dismiss itself here; the listener gets the Intent and is
                    // responsible for launching it and closing the dialog.
                    listener.onCameraSelected(cameraIntent);
                }));
            }
            else
            {
                cameraButton.setEnabled(false);
                // A disabled button is dimmed to 205/255, about 0.80 opacity, as well as disabled
                // so it is visibly unavailable.
                cameraButton.setAlpha(205f / 255f);
            }

            final Button galleryButton = view.findViewById(R.id.existing_button);
            final Intent galleryIntent = arguments.getParcelable("argument_gallery");
            if (canHandleIntent(galleryIntent))
            {
                galleryButton.setOnClickListener(ThrottledClickListener.wrap(v -> {
                    cameraChosen = true;
                    listener.onGallerySelected(galleryIntent);
                }));
            }
            else
            {
                galleryButton.setEnabled(false);
                galleryButton.setAlpha(205f / 255f);
            }
        }

        return view;
    }

    /**
     * Returns false for a null Intent, a null PackageManager, or an Intent that resolves to no
     * activity; queryIntentActivities is called with no flags.
     */
    public final boolean canHandleIntent(final Intent intent)
    {
        if (intent == null) return false;

        final PackageManager pm = getActivity().getPackageManager();
        final List<ResolveInfo> list = (pm == null)? null : getActivity().getPackageManager().queryIntentActivities(intent, 0);

        return !(list == null || list.isEmpty());
    }


    // -------------------------------------------------------------------------
    // Fragment Overrides
    // -------------------------------------------------------------------------

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            listener = (ImageSourceListener)context;
        }
        catch (final ClassCastException e)
        {
            throw new ClassCastException(StringUtils.buildErrorMessage(context, new StringBuilder(), " must implement ",
                                                                    ImageSourceListener.class));
        }
    }

    @Override
    public void onClick(final View view)
    {
        final int id = view.getId();
        if (id == R.id.actionbar_button_left)
        {
            // Only the back arrow is handled, and it only forwards to the listener without
            // dismissing, so the host decides what back means.
            listener.onBackPressed2();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Reports a plain dismissal only if no source was chosen, so the host does not treat a
        // selection as a cancel.
        if (!cameraChosen) listener.onDialogDismissed(dialog);
    }
}
