/*
 * Binds a list of Credentials to list rows. Each row shows the item's username as its text, plus a
 * selection icon that appears only when the item's rememberMe flag is set. Rows are recycled
 * through a view holder kept in each row view's tag.
 */
package app.firsttimesetup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import java.util.List;

public final class SecurityQuestionAdapter extends ArrayAdapter<Credentials> {

    public final Context context;
    public final List<Credentials> questions;

    public SecurityQuestionAdapter(final Context context, final int layoutResourceId,
                                   final List<Credentials> questions) {

        super(context, layoutResourceId, questions);

        this.context = context;
        this.questions = questions;
    }

    public static class QuestionViewHolder {
        public ImageView selectionIcon;
        public TextView questionText;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final View view;
        final QuestionViewHolder holder;

        // A row is inflated only when the list has none to recycle. Its holder is stored as the
        // view tag, so a recycled row reaches its child views without another findViewById.
        if (convertView == null) {
            final LayoutInflater inflater
                    = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent and without attaching, so the list itself attaches the
            // returned row.
            view = inflater.inflate(R.layout.listitem_firsttimesetup_securityquestion,
                                    null, false);

            holder = new QuestionViewHolder();
            holder.selectionIcon = view.findViewById(R.id.selection);
            holder.questionText = (TextView) view.findViewById(R.id.question);

            view.setTag(holder);

        }
        else {
            view = convertView;
            holder = (QuestionViewHolder) view.getTag();
        }

        final Credentials item = questions.get(position);
        holder.questionText.setText(item.username);

        // INVISIBLE rather than GONE keeps the icon's space, so question text lines up the same
        // whether or not the item is marked.
        holder.selectionIcon.setVisibility(item.rememberMe ? View.VISIBLE : View.INVISIBLE);

        return view;
    }
}
