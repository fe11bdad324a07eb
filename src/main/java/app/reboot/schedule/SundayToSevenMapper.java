package app.reboot.schedule;

import com.google.common.base.Function;

// Maps the day-of-week value 0 to 7 and leaves other values as they are.
public final class SundayToSevenMapper implements Function {
 public static final SundayToSevenMapper INSTANCE = new SundayToSevenMapper();


 public SundayToSevenMapper() {
 }

 /**
  * Example: 0 becomes 7 and 3 stays 3. A null value fails when it is unboxed.
  */
 @Override
 public final Object apply(Object value) {
  Integer day = (Integer) value;
  int result;
  if (day == 0) {
   result = 7;
  } else {
   result = day;
  }

  return result;
 }
}
