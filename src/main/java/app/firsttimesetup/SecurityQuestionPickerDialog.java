package app.firsttimesetup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.BaseDialogFragment;
import app.reader.ui.ThrottledClickListener;
import app.util.StringUtils;

import java.util.List;

/**
 * Dialog for picking a security question.
 */
public final class SecurityQuestionPickerDialog extends BaseDialogFragment implements
        View.OnClickListener {
    /** Required functionality expected from the containing activity.
     *
     */
    public interface QuestionPickerListener {

        /** Provides the list of questions to display.
         *
         * @return the questions
         */
        List<Credentials> getQuestions();

        /**
         * Question selected at the given position.
         *
         */
        void onQuestionPicked(int position);
    }

    /**
     * This is the host activity, checked in onAttach. It supplies the items and receives the pick.
     */
    public QuestionPickerListener listener;

    // instance data
    public Credentials selectedQuestion;
    public SecurityQuestionAdapter questionAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //enforce that activities that use this fragment will implement the
        //required communication contract
        try {
            this.listener = (QuestionPickerListener) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(StringUtils.buildMessage(
                    context, new StringBuilder(), " must implement ", QuestionPickerListener.class));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        //create the view
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.dialogfragment_firsttimesetup_securityquestions, null, false);

        if(view != null) {
            //dont process touches outside the dialog
            getDialog().setCanceledOnTouchOutside(false);

            //initialize the cancel button
            View backButton = (View) view.findViewById(R.id.actionbar_button_left);
            backButton.setOnClickListener(ThrottledClickListener.wrap(this));
            backButton.setVisibility(View.VISIBLE);
            //hide the second button
            view.findViewById(R.id.actionbar_button_right).setVisibility(View.INVISIBLE);

            //set the actionbar
            setActionBarHeader(view, getString(R.string
                    .firsttimesetup_securityquestions_dialog_select_title), null);

            //get the question list
            List<Credentials> items = listener.getQuestions();

            //determine initial index of selected question
            int initialIndex = getArguments().getInt("ARGKEY_INITIALINDEX");
            // The value -1 means nothing is preselected. Any other value must be a valid position
            // in items.
            if(initialIndex != -1) {
                selectedQuestion = items.get(initialIndex);
                // rememberMe marks the current choice. It is moved, never duplicated, when another
                // item is clicked.
                selectedQuestion.rememberMe = true;
            }
            //instantiate question adapter
            questionAdapter = new SecurityQuestionAdapter(
                    getActivity(), R.id.question, items);
            //initialize question list
            ListView listView = (ListView) view.findViewById(
                    R.id.rpx5_dialogfragment_firsttimesetup_question_list);
            listView.setAdapter(questionAdapter);
            listView.setOnItemClickListener(this::onQuestionItemClick);
        }

        return view;
    }

    /**
     * Fires when a list item is clicked
     *
     */
    public void onQuestionItemClick(AdapterView parent, View view, int position, long id) {
        //get clicked item
        Credentials question = (Credentials) parent.getItemAtPosition(position);

        //check to see if question has changed
        final boolean hasChanged = !question.equals(selectedQuestion);

        // The list is refreshed before the 500 ms delay, so the new mark is drawn before the
        // dialog closes.
        if(hasChanged) {
            //toggle question flags
            if (selectedQuestion != null) {
                selectedQuestion.rememberMe = false;
            }

            question.rememberMe = true;
            selectedQuestion = question;
            //refresh the list
            questionAdapter.notifyDataSetChanged();
        }

        //delay notifying the containing activity
        view.postDelayed(() -> {
            //close the dialog, also when the app went to the background during the delay
            dismissAllowingStateLoss();
            //notify listener
            if(hasChanged) {
                // position is the clicked row in the list returned by getQuestions.
                listener.onQuestionPicked(position);
            }
        }, 500);
    }

    /**
     * Recognize user click events and route them to the necessary locations
     */
    @Override
    public void onClick(View view) {

        // Only the left action bar button is wired. The right one is hidden.
        if(view.getId() == R.id.actionbar_button_left) {
            //dialogfragment dismiss
            dismiss();
        }
    }
}
