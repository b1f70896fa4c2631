package app.payment.tender;

/**
 * One navigation drawer row: the label shown (tag), its icon (requestCode), the key that names
 * the row in content descriptions (title) and the screen the row opens (fragmentClass).
 */
public final class FragmentDescriptor {

   public final String tag;
   public final int requestCode;
   public final String title;
   public final boolean enabled;
   public final Class fragmentClass;

   public FragmentDescriptor(String label, int icon, String key, boolean enabled, Class fragmentClass) {
      this.tag = label;
      this.requestCode = icon;
      this.title = key;
      this.enabled = enabled;
      this.fragmentClass = fragmentClass;
   }
}
