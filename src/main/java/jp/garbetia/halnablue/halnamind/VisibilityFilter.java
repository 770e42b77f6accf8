/*
 * Reports whether a map item is on screen by reading the offScreen flag that the layout sets.
 */
package jp.garbetia.halnablue.halnamind;

public class VisibilityFilter {
  /**
   * An item is on screen unless the layout marked it offScreen, which it does for items laid out
   * outside the container bounds.
   */
  public static boolean isVisible(MapItemView item) {
    return !item.offScreen;
  }
}
