package org.op.video.filter;

import java.awt.Color;
import java.awt.Font;

import org.op.video.job.Job;

/**
 * A formatted text, that can add text over movies using properties defined in {@link TextOverlay}
 */
public class FormattedText
{
  /**
   * Text, color, font and alignment setters mark the job as changed when a job is set. setStroke
   * and setColorStroke do not.
   */
  public static final Color DEFAULT_COLOR_TEXT = Color.black;

  public static final Color DEFAULT_COLOR_STROKE = Color.white;

  private String text = ""; //$NON-NLS-1$

  private Color colorText = DEFAULT_COLOR_TEXT;

  private Color colorStroke = DEFAULT_COLOR_STROKE;

  private int hAlign = 0;

  private int vAlign = 3;

  public static final int DEFAULT_FONT_SIZE = 48;

  private Font font = new Font(Font.SANS_SERIF, Font.PLAIN, DEFAULT_FONT_SIZE);

  private final Job job;

  private boolean stroke = false;

  /**
   * Creates a new {@link FormattedText} instance.
   */
  public FormattedText(Job job)
  {
    super();
    this.job = job;
    // Going through setText means creating a text already marks its job as changed.
    setText(""); //$NON-NLS-1$
  }

  /**
   * Creates a new {@link FormattedText} instance.
   */
  public FormattedText(Job job, String text)
  {
    super();
    this.job = job;
    setText(text);
  }

  /**
   * Copies a formatted text from another one.
   * 
   * @param otherFormattedText the other formatted text.
   */
  public void copyFrom(FormattedText otherFormattedText)
  {
    // A null source leaves this text unchanged.
    if (otherFormattedText == null)
    {
      return;
    }
    // Values are copied, not shared. Color(int) ignores the alpha bits, so the copied colors are
    // opaque. Fields are assigned directly, so the job is not notified.
    colorText = new Color(otherFormattedText.getColorText().getRGB());
    colorStroke = new Color(otherFormattedText.getColorStroke().getRGB());
    vAlign = otherFormattedText.vAlign;
    hAlign = otherFormattedText.hAlign;
    // A null text is copied as the string "null".
    text = String.valueOf(otherFormattedText.text);
    // deriveFont gives a new Font of the same size, so later changes to the source font object do
    // not affect this copy.
    font = otherFormattedText.getFont().deriveFont(
        otherFormattedText.getFont().getSize2D());
    stroke = otherFormattedText.stroke;
  }

  public Color getColorStroke()
  {
    return colorStroke;
  }

  /**
   * Returns the colorText, that is the text color.
   * 
   * @return the color
   */
  public Color getColorText()
  {
    return colorText;
  }

  /**
   * Returns the font.
   * 
   * @return the font
   */
  public Font getFont()
  {
    return font;
  }

  /**
   * Returns the alignment.
   * 
   * @return the alignment
   */
  public int gethAlign()
  {
    return hAlign;
  }

  /**
   * Returns the text.
   * 
   * @return the text
   */
  public String getText()
  {
    return text;
  }

  /**
   * Returns the vAlign, that is the vertical alignement.
   * 
   * @return the alignment
   */
  public int getvAlign()
  {
    return vAlign;
  }

  /**
   * Returns the stroke.
   * 
   * @return the stroke
   */
  public boolean isStroke()
  {
    return stroke;
  }

  public void setColorStroke(Color colorStroke)
  {
    this.colorStroke = colorStroke;
  }

  /**
   * Defines the text color.
   * 
   * @param color the color
   */
  public void setColorText(Color color)
  {
    colorText = color;
    if (job != null)
    {
      job.changed(true);
    }
  }

  /**
   * Sets the font.
   * 
   * @param font the font to set
   */
  public void setFont(Font font)
  {
    this.font = font;
    if (job != null)
    {
      job.changed(true);
    }
  }

  /**
   * Sets the horizontal alignment.
   * 
   * @param alignment the alignment to set
   */
  public void sethAlign(int alignment)
  {
    hAlign = alignment;
    if (job != null)
    {
      job.changed(true);
    }
  }

  /**
   * Sets the stroke.
   * 
   * @param stroke the stroke to set
   */
  public void setStroke(boolean stroke)
  {
    this.stroke = stroke;
  }

  /**
   * Defines the text.
   * 
   * @param text the text
   */
  public void setText(String text)
  {
    this.text = text;
    if (job != null)
    {
      job.changed(true);
    }
  }

  /**
   * Sets the vertical alignment.
   * 
   * @param alignment the alignment to set
   */
  public void setvAlign(int alignment)
  {
    vAlign = alignment;
    if (job != null)
    {
      job.changed(true);
    }
  }
}
