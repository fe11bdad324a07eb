package app.pages;

import android.text.TextUtils;

import com.google.common.base.Function;

public final class RigadoFilter
   implements Function {
   public static final RigadoFilter INSTANCE = new RigadoFilter();

   // true when the first field of the entry is "Rigado"
   @Override
   public final Object apply(Object obj) {
      // A non-String[] input or an empty array throws. A null first field yields false.
      String[] strArr = (String[])obj;
      return Boolean.valueOf(TextUtils.equals(strArr[0], "Rigado"));
   }
}
