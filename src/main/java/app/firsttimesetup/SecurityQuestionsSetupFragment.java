/*
 * Lets the user pick two security questions from a list fetched from the server, type an answer
 * for each, and submit them in the first-login setup request. On the first resume with no list
 * loaded, the fragment requests the questions. SecurityQuestionsCallback fills and sorts
 * questionList from the numbered DFA9_/DFAA_ entries in the response. Tapping a question row opens
 * SecurityQuestionPickerDialog. The positions of the chosen questions are kept in index1 and
 * index2. One callback serves both the question fetch and the setup request and tells them apart
 * by DF48. The list, both indexes and awaitingIndex are saved in the instance state and restored
 * in onCreate, so recreation does not fetch the list again.
 */
package app.firsttimesetup;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.data.payment.ChangeResult;
import app.data.payment.SortableItem;
import app.device.ResourceUtils;
import app.money.imaging.Logger;
import app.payment.RouterCallback;
import app.payment.SessionManager;
import payment.callback.DialogCallback;
import payment.device.ReaderOption;
import app.payment2.UserGateway;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.roam.types.DisplayMessage;
import app.roam.types.RoamAction;
import app.roam.types.ServerRequest;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * User setup security questions and answers fragment.
 */
public final class SecurityQuestionsSetupFragment extends BaseFragment implements
        View.OnClickListener, TextWatcher {

    // containing activity interface contract
    /** Required functionality expected from the containing activity.
     *
     */
    public interface SecurityQuestionsListener {
        /** Reports the result of the security questions setup to the containing activity.
         *
         * @param result
         * 		the security questions setup result
         */
        void onSecurityResult(ChangeResult result);

        void hideProgress();

        void showProgress(String message);
    }

    // instance data
    public SecurityQuestionsCallback callback;
    /**
     * Set in onAttach from the host context and cleared in onDetach.
     */
    public SecurityQuestionsListener listener;

    public TextView question1Label;
    public TextView question2Label;
    public EditText answer1Field;
    public EditText answer2Field;
    public Button continueButton;

    /**
     * null means the questions have not been fetched yet, and onResume then requests them. The
     * list is also saved in and restored from the instance state.
     */
    public ArrayList<SortableItem> questionList; // question list from the webservice.
    /**
     * -1 means no question has been chosen for that row.
     */
    public int index1; // question 1 index in list
    public int index2; // question 2 index in list
    /**
     * 1 or 2 records which row opened the picker, and 0 means none.
     */
    public int awaitingIndex; // the index of the question we're waiting for

    @Override
    public void afterTextChanged(Editable s) {
        //enable if both questions are set and text fields aren't empty
        final Editable answer1Text = answer1Field.getText();
        final Editable answer2Text = answer2Field.getText();

        // Answers are trimmed before the check, so an answer made only of spaces keeps continue
        // disabled. Example: question indexes 3 and 7 with answers "Rex" and "   " leave continue
        // disabled.
        continueButton.setEnabled(index1 != -1 && index2 != -1 && answer1Text != null
                && answer1Text.toString().trim().length() > 0 && answer2Text != null
                && answer2Text.toString().trim().length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //not used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //not used
    }

    @Override
    public void onClick(View view) {
        //hide keyboard
        hideKeyboard();
        //route event
        switch(view.getId()) {
            // Example: with index1 = 5 and index2 = 2, the picker opens at 4. When index2 is -1,
            // or lies after index1, the index is passed unchanged.
            case R.id.firsttimesetup_securityquestions_row_question1:
                //waiting for 1st answer
                awaitingIndex = 1;
                //set initial index
                int selectedIndex = index1;
                //if second question has been set at or before the first, shift down by 1
                if((index2 != -1) && (index2 <= selectedIndex)) {
                    selectedIndex--;
                }
                //show picker
                showQuestionPicker(selectedIndex);
                return;
            // Mirrors the first row. With index1 = 1 and index2 = 4, the picker opens at 3. If
            // index2 is -1, the picker gets -1 and marks no entry.
            case R.id.firsttimesetup_securityquestions_row_question2:
                //waiting for 2nd answer
                awaitingIndex = 2;
                //set initial index
                selectedIndex = index2;
                //if first question has been set at or before the second, shift down by 1
                if((index1 != -1) && (index1 <= selectedIndex)) {
                    selectedIndex--;
                }
                //show picker
                showQuestionPicker(selectedIndex);
                return;
            case R.id.firsttimesetup_button_cancel:
                listener.onSecurityResult(ChangeResult.CANCELLED);
            break;
            case R.id.firsttimesetup_button_continue:
                listener.showProgress(getString(R.string.common_progress_generic));
                // Sends the sortKey of each chosen list entry and its answer in argument slots two
                // to five, leaving the password and email slots null. This relies on questionList
                // being loaded and both indexes being set, which is the condition for enabling
                // continue.
                getReaderSettings().firstLoginSetup(null,
                        String.valueOf(questionList.get(index1).sortKey)
                        , answer1Field.getText().toString()
                        , String.valueOf(questionList.get(index2).sortKey)
                        , answer2Field.getText().toString(), null);
            break;
        }
    }

    @Override
    public void onAttach(Context context) {
        //host activity
        super.onAttach(context);

        try {
            // A host that does not implement SecurityQuestionsListener fails here with a
            // ClassCastException naming the context.
            this.listener = (SecurityQuestionsListener)context;
        } catch(ClassCastException e) {
            throw new ClassCastException(StringUtils.buildMessage(
                    context, new StringBuilder(), " must implement ", SecurityQuestionsListener.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fresh start sets no selections, no pending picker and no loaded list. A recreation
        // restores the four values that onSaveInstanceState wrote.
        super.onCreate(savedInstanceState);

        //set defaults
        if(savedInstanceState == null) {
            //no indexes have been selected
            index1 = -1;
            index2 = -1;
            //nothing is awaited
            awaitingIndex = 0;
            //no questions are loaded
            questionList = null;
        } else {
            index1 = savedInstanceState.getInt(
                    "SAVEKEY_INDEXQUESTION1");
            index2 = savedInstanceState.getInt(
                    "SAVEKEY_INDEXQUESTION2");
            awaitingIndex = savedInstanceState.getInt(
                    "SAVEKEY_AWAITINGINDEX");
            // Restored as an unchecked cast of the serializable list written by
            // onSaveInstanceState. It is null if it was saved before the list loaded, which makes
            // onResume fetch again.
            questionList = (ArrayList<SortableItem>) savedInstanceState
                    .getSerializable("SAVEKEY_QUESTIONLIST");
        }
        //instantiate callback
        callback = new SecurityQuestionsCallback();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //create the view
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_firsttimesetup_securityquestions, null, false);

        // The inflated layout has no parent, so the container argument is not used.
        if(view != null) {
            // cache problem ui elements
            View questionRow = view.findViewById(
                    R.id.firsttimesetup_securityquestions_row_question1);
            // Both question rows share this fragment's onClick, which tells them apart by view id.
            questionRow.setOnClickListener(ThrottledClickListener.wrap(this));

            questionRow = view.findViewById(
                    R.id.firsttimesetup_securityquestions_row_question2);
            questionRow.setOnClickListener(ThrottledClickListener.wrap(this));

            question1Label = (TextView)view.findViewById(
                    R.id.firsttimesetup_securityquestions_textview_question1);
            question2Label = (TextView)view.findViewById(
                    R.id.firsttimesetup_securityquestions_textview_question2);
            //initialize answers
            answer1Field = (EditText)view.findViewById(
                    R.id.firsttimesetup_securityquestions_edittext_answer1);
            answer1Field.addTextChangedListener(this);
            answer2Field = (EditText)view.findViewById(
                    R.id.firsttimesetup_securityquestions_edittext_answer2);
            // Both answer fields call afterTextChanged, which re-checks whether continue can be
            // enabled.
            answer2Field.addTextChangedListener(this);

            Button cancelButton = (Button) view.findViewById(R.id.firsttimesetup_button_cancel);
            cancelButton.setEnabled(true);
            cancelButton.setText(R.string.firsttimesetup_securityquestions_button_cancel);
            cancelButton.setOnClickListener(ThrottledClickListener.wrap(this));

            continueButton = (Button) view.findViewById(R.id.firsttimesetup_button_continue);
            // Starts disabled; afterTextChanged enables it once both questions are chosen and both
            // answers are non-blank.
            continueButton.setEnabled(false);
            continueButton.setText(R.string.firsttimesetup_securityquestions_button_continue);
            continueButton.setOnClickListener(ThrottledClickListener.wrap(this));

            // Restores the question labels after recreation. Any index other than -1 requires
            // questionList to be loaded.
            if (index1 != -1) {
                showQuestion(question1Label, index1);
            }
            if(index2 != -1) {
                showQuestion(question2Label, index2);
            }
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        //always unregister event handlers
        getReaderSettings().unregisterEventHandler(ServerRequest.GetSecurityQuestions);
        // Removes both handlers registered in onResume, so neither response is delivered while
        // paused.
        getReaderSettings().unregisterEventHandler(ServerRequest.FirstLoginSetup);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These four keys are the ones onCreate reads back.
        outState.putInt("SAVEKEY_INDEXQUESTION1", index1);
        outState.putInt("SAVEKEY_INDEXQUESTION2", index2);
        outState.putInt("SAVEKEY_AWAITINGINDEX", awaitingIndex);
        outState.putSerializable("SAVEKEY_QUESTIONLIST", questionList);
    }

    @Override
    public void onResume() {
        super.onResume();
        //always register event handlers
        getReaderSettings().registerEventHandler(ServerRequest.GetSecurityQuestions, callback);
        // The same callback handles both request types and branches on DF48.
        getReaderSettings().registerEventHandler(ServerRequest.FirstLoginSetup, callback);

        // have not yet loaded the list of questions
        if (questionList == null) {
            // Progress is hidden in SecurityQuestionsCallback.onResponse when the list arrives or
            // the request fails.
            listener.showProgress(getString(R.string.common_progress_generic));
            // make the call to get the questions list.
            final SessionManager sessionManager = getReaderSettings();
            Logger.log("j", "GetSecurityQuestions", Logger.LogLevel.VERBOSE);
            // The gateway is cast to UserGateway to reach getSecurityQuestions2.
            final ReaderOption gateway = sessionManager.gateway;
            // Built with the session manager and the GetSecurityQuestions request type, the same
            // key the callback was registered under above. The locale comes from the merchant
            // config's default locale when there is one, otherwise from the device default.
            final RouterCallback<String, String> routerCallback =
                    new RouterCallback<>(sessionManager, ServerRequest.GetSecurityQuestions);
            // use the merchant profile language if there is one, else the device default
            final Locale locale = sessionManager.getMerchantConfig().getDefaultLocale() != null
                    ? sessionManager.getMerchantConfig().getDefaultLocale().buildOption().getLocale()
                    : Locale.getDefault();
            ((UserGateway) gateway).getSecurityQuestions2(routerCallback, locale);
        }
    }

    @Override
    public String getScreenTitle(Context context) {
        return context.getString(
                R.string.firsttimesetup_securityquestions_title);
    }

    public final void showQuestion(TextView label, int index) {
        // Reads the entry's name. The list must already be loaded.
        label.setText(questionList.get(index).name);
    }

    public final void showQuestionPicker(int selectedIndex) {
        //instantiate the question picker
        SecurityQuestionPickerDialog picker = new SecurityQuestionPickerDialog();
        //pass in arguments
        Bundle arguments = new Bundle();
        // The picker reads this key. -1 leaves every entry unmarked; any other value marks that
        // entry as selected.
        arguments.putInt("ARGKEY_INITIALINDEX", selectedIndex);
        picker.setArguments(arguments);
        //show the dialog
        picker.show(getActivity().getSupportFragmentManager(), "security_question_picker");
    }

    /**
     * Handles the security questions and first login setup responses.
     */
    public class SecurityQuestionsCallback extends DialogCallback<String, String> {

        @Override
        public void onResponse(Map<String, String> resultData) {
            // Progress is hidden for every response, whether success or error.
            listener.hideProgress();

            // check if there were errors
            if( ((resultData.get("DF5C") == null) && CommonUtils.isDf39Zero(resultData)) ) {

                //record the security questions
                if (RoamAction.GetSecurityQuestions.toString().equals(resultData.get("DF48"))) {

                    // The list is rebuilt from scratch on each questions response.
                    questionList = new ArrayList<>();
                    int i = 0;  // loop index
                    boolean firstGap = true;

                    // Entry i comes from DFA9_i, parsed as an int, and DFAA_i for the text. The
                    // loop always reads entry 0 and continues while the next DFA9_ key is present.
                    // With DFA9_0 to DFA9_2 present, it adds 3 items and stops when DFA9_3 is
                    // missing.
                    do {

                        final int categoryId = Integer.parseInt(resultData
                                .get(StringUtils.newBuilder("DFA9_").append(String.valueOf(i)).toString()));

                        final String displayText = resultData
                                .get(StringUtils.newBuilder("DFAA_").append(String.valueOf(i)).toString());

                        final SortableItem sa = new SortableItem(categoryId, displayText);

                        questionList.add(sa);
                        i++;

                        if (resultData.get(StringUtils.newBuilder("DFA9_").append(String.valueOf(i)).toString())
                                == null) {
                            firstGap = false;
                        }
                    } while (firstGap);

                    // Sorting happens before any index is chosen, so index1, index2 and the picker
                    // positions all refer to the sorted order.
                    Collections.sort(questionList);

                } else {

                    //first login setup has succeeded - finish
                    if(RoamAction.FirstLoginSetup.toString().equals(resultData.get("DF48"))) {
                        // Only a successful response whose DF48 names FirstLoginSetup finishes the
                        // screen. Other successful actions do nothing.
                        listener.onSecurityResult(ChangeResult.CHANGED);
                    }
                }
            } else {
                // handle the error
                final String code = resultData.get("DF39");
                // The DF39 code selects the dialog title, message and key. The title falls back to
                // the system error string.
                showMessageDialog(
                        ResourceUtils.getResponseCodeTitle(getActivity(), code,
                                R.string.common_dialog_systemerror_title),
                        ResourceUtils.getResponseCodeMessage(getActivity(), code),
                        mapErrorToDialogKey(code));
            }
        }

        /**
         * Card errors are ignored for both request types.
         */
        @Override
        public void onCardError(DisplayMessage displayMessage, String groupId) { }
    };
}
