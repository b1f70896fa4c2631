package app.reader.ui;

/**
 * A host activity that wants to hear of each BaseFragment resume, before the fragment carries on
 * with its own onResume.
 */
public interface FragmentResumeListener {

   void onFragmentResumed(BaseFragment fragment);
}
