/*
 * Ranks access roles by declaration order, so a higher role includes every lower one, and maps
 * each role to a localized label. Ordinals outside the range fall back to the lowest role.
 */
package app.control;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.UiUtils;

public enum AccessRole {
  RoleDenied,
  RoleUser,
  RoleManager,
  RoleAdmin;

  public static final AccessRole[] VALUES = values();

  AccessRole() {
  }

  /**
   * Any ordinal outside 0..3, such as -1 or 4, yields RoleDenied instead of throwing.
   */
  public static AccessRole fromOrdinal(int ordinal) {
    if (ordinal >= 0 && ordinal < VALUES.length) {
      return VALUES[ordinal];
    }
    return RoleDenied;
  }

  /**
   * Compares ordinals: RoleManager (2) includes RoleUser (1) and itself, but not RoleAdmin (3).
   */
  public boolean includes(AccessRole role) { return ordinal() >= role.ordinal(); }

  public static String getLabel(Casa casa, AccessRole role) {
    int label;
    switch (role) {
      case RoleUser:
        label = R.string.access_level_read;
        break;
      case RoleManager:
        label = R.string.access_level_write;
        break;
      case RoleAdmin:
        label = R.string.access_level_manage;
        break;
      // RoleDenied is the only constant left for this branch, so it gets the denied label.
      default:
        label = R.string.access_level_denied;
        break;
    }
    return UiUtils.getString(casa, label);
  }
}
