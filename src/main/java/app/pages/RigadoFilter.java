package app.pages;

import android.text.TextUtils;

import e.c.b.a.b_2;

public final class RigadoFilter
   implements b_2 {
   public static final RigadoFilter INSTANCE = new RigadoFilter();

   // true when the first field of the entry is "Rigado"
   @Override
   public final Object apply(Object obj) {
      // A non-String[] input or an empty array throws. A null first field yields false.
      String[] strArr = (String[])obj;
      return Boolean.valueOf(TextUtils.equals(strArr[0], "Rigado"));
   }
}
