package jp.garbetia.halnablue.halnamind;

import java.io.Serializable;

public class TextStyle implements Serializable {
  public String text;
  public float textSize;
  public int backgroundColor;
  public int frameColor;
  public int fontColor;
  public int id;
  
  /**
   * Compares the text size and the three colours only; text and id are ignored.
   */
  public boolean sameStyleAs(TextStyle other) {
    return backgroundColor == other.backgroundColor && fontColor == other.fontColor
        && frameColor == other.frameColor && textSize == other.textSize;
  }
}
