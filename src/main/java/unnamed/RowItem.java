/*
 * Models one row of a list screen built from five text blocks (right side, title, first line,
 * second line, full text), optional sub items, a left image with a corner overlay, an optional
 * check box and a right-hand icon. Properties arrive as tagged records through readProperty, or
 * later by name through the string and int property methods. Each setter that changes geometry
 * raises layoutDirty. layoutContent configures the fields, flows the children inside the text
 * width and caches their height, and only clears the flag at the end. paintItem then draws the row
 * and hit-tests the children in one pass, and every walk over the children vector locks it.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RowItem extends PageItem implements AttributeHandler, Timestamped, Sortable {
   /**
    * The five fields are added to children once, in the constructor, in the order right side,
    * title, first line, second line, full text, and layout flows them in that order.
    */
   private TextBlock titleField;
   private TextBlock rightSideField;
   private TextBlock firstLineField;
   public TextBlock secondLineField;
   private TextBlock fullTextField;
   private Image image;
   /**
    * Shared open and closed icons; openStateImage is compared against them by identity to decide
    * whether a collapsible row is expanded.
    */
   private static final Image imageClosed = Icons.get(Icons.ICON_CLOSED);
   private static final Image imageOpen = Icons.get(Icons.ICON_OPEN);
   public Image secondaryImage;
   public boolean checked = false;
   public boolean checkEnabled = false;
   /**
    * Line budget for the text flow; a negative value means unlimited because layout only counts
    * down while the budget is zero or more.
    */
   private byte maxLines = -1;
   /**
    * Minimum text height in lines; layoutContent overwrites it with maxLines whenever a first or
    * second line is shown and maxLines is positive.
    */
   public byte minLines = -1;
   public int rowHeight;
   /**
    * A negative colour means the theme colour is used, as in getBackgroundColor; the same
    * convention holds for the other colour fields below.
    */
   public int bgColor = -1;
   private int borderColor = -1;
   private String value;
   private byte titleAlignment;
   /**
    * Bit flags: 1 removes the row after navigating, 2 highlighted, 4 collapsible, 8 indented, 16
    * compact, 32 hidden, 128 check icon on the right, 256 no default right icon, 512 top-aligned
    * image; new rows start compact.
    */
   private int rowAttributes = 16;
   /**
    * Serves as both the row id and the Timestamped time, through getTime and setTime.
    */
   public long itemId;
   private int titleColor = -1;
   private int firstLineColor = -1;
   private int secondLineColor = -1;
   private int rightSideColor = -1;
   /**
    * A preferred size; computeDimension treats a positive value as a minimum and zero as "use the
    * image's own size".
    */
   public short imageWidth = 0;
   public short imageHeight = 0;
   public String confirmMessage;
   private String imageUrl;
   public String secondaryImageUrl;
   private String rightImageUrl;
   public short rightImageWidth = 0;
   public short rightImageHeight = 0;
   public byte xMargin = 5;
   public byte yMargin = 2;
   /**
    * Both ends must be zero or more for the unfocused gradient background to be used; equal ends
    * draw a single-colour fill.
    */
   private int gradientStart = -1;
   private int gradientEnd = -1;
   public boolean hasBevel = false;
   /**
    * Bit 1 suppresses the separator image under the row; bit 2 shortens a highlighted row to one
    * and a half lines.
    */
   public byte layoutFlags = 0;
   public boolean hideTopLine = false;
   public boolean lockedState = false;
   /**
    * Holds the right-side text when it starts with "$:", so layout can replace the visible text
    * with a setting's value while keeping the key.
    */
   private String actionText;
   /**
    * Starts as the open icon; fireUrlAction and the isOpen property swap it between the two shared
    * icons.
    */
   public Image openStateImage;
   public boolean imageLoaded;
   /**
    * Extra items owned by the caller; they join children only in layoutContent, and setSubItems
    * takes the previous ones back out.
    */
   public Vector subItems;
   private Vector children;
   /**
    * Set by every geometry change and cleared only at the end of the flow pass in layoutContent,
    * which otherwise reuses childrenHeight.
    */
   private boolean layoutDirty;
   private int childrenHeight;
   public boolean wrapText;
   /**
    * Scratch output shared by all rows: after each child's layout it holds the end x, the top of
    * the child's last line and the bottom so far.
    */
   private static int[] layoutBuffer = new int[3];
   private Image rightImage;

   /**
    * Reads the tagged records from the stream after the rtl style bit is removed, so the stream
    * can set it again; an image wider than a positive imageWidth is then scaled down to that
    * width.
    */
   public RowItem(ItemListScreen listScreen, InputStream stream) throws IOException {
      this(listScreen);
      super.removeStyle(PageItem.rtlStyleBit);
      StreamUtil.readInto(stream, this);
      if (this.image != null && this.imageWidth > 0 && this.image.getWidth() > this.imageWidth) {
         this.image = StreamUtil.scaleImage(this.image, this.imageWidth);
      }

   }

   public RowItem(ItemListScreen listScreen) {
      // Unlimited lines (-1), no images and no right-side text.
      this(listScreen, (String)null, -1, (Image)null, (Image)null);
   }

   public RowItem(ItemListScreen listScreen, String firstLine, String secondLine, String rightSideText, int maxLineCount, Image image, Image secondaryImage) {
      this(listScreen, rightSideText, maxLineCount, image, secondaryImage);
      this.setLineTexts(firstLine, secondLine);
   }

   public RowItem(ItemListScreen listScreen, String title, String firstLine, String secondLine, String rightSideText, int maxLineCount, Image image, Image secondaryImage) {
      this(listScreen, rightSideText, maxLineCount, image, secondaryImage);
      this.setLineTexts(firstLine, secondLine);
      this.setTitle(title);
   }

   /**
    * The main constructor; every other constructor ends here, so the five text blocks and the
    * children vector always exist before any setter runs.
    */
   public RowItem(ItemListScreen listScreen, String rightSideText, int maxLineCount, Image image, Image secondaryImage) {
      super(listScreen, 3);
      this.openStateImage = imageOpen;
      this.imageLoaded = false;
      this.subItems = null;
      this.children = null;
      this.layoutDirty = true;
      this.wrapText = true;
      this.maxLines = (byte)maxLineCount;
      this.image = image;
      this.secondaryImage = secondaryImage;
      this.titleField = new TextBlock(listScreen, "");
      this.rightSideField = new TextBlock(listScreen, "");
      this.firstLineField = new TextBlock(listScreen, "");
      this.secondLineField = new TextBlock(listScreen, "");
      this.fullTextField = new TextBlock(listScreen, "");
      // This order is the flow order in layoutContent, so the right-side text is placed before the
      // title on the first line.
      this.children = new Vector();
      this.children.addElement(this.rightSideField);
      this.children.addElement(this.titleField);
      this.children.addElement(this.firstLineField);
      this.children.addElement(this.secondLineField);
      this.children.addElement(this.fullTextField);
      this.setRightSideText(rightSideText);
   }

   public final boolean isExpanded() {
      // Only a collapsible row can report expanded; a plain row always answers false whatever
      // openStateImage holds.
      return this.isCollapsible() && this.openStateImage == imageOpen;
   }

   public boolean isSelectable() {
      return true;
   }

   /** Rows of local files (LocalFileBrowser) sort as their FileEntry: folders first, then by name. */
   public int compareForSort(Sortable other) {
      return ((Sortable) this.getData()).compareForSort((Sortable) ((RowItem) other).getData());
   }

   /**
    * Takes the old sub items out of children while holding the children lock and then the old
    * vector's lock. The new items join children at the next layoutContent, not here.
    */
   public final void setSubItems(Vector items) {
      Vector previous;
      if ((previous = this.subItems) != null) {
         synchronized(this.children) {
            synchronized(previous) {
               for(int i = 0; i < previous.size(); ++i) {
                  this.children.removeElement(previous.elementAt(i));
               }
            }
         }
      }

      this.subItems = items;
      this.layoutDirty = true;
   }

   public final void onLayoutChanged() {
      this.layoutDirty = true;
   }

   /**
    * Relayout is requested only when the effective size changes. Example: with imageWidth 32,
    * swapping a 16 px image for a 24 px one gives max(32,16) and max(32,24), both 32, so no
    * relayout.
    */
   public final void setImage(Image newImage) {
      int oldWidth = this.getLeftImageWidth();
      int oldHeight = this.getLeftImageHeight();
      this.image = newImage;
      if (this.getLeftImageWidth() != oldWidth || this.getLeftImageHeight() != oldHeight) {
         this.onLayoutChanged();
      }

   }

   public final void setImageWidth(short width) {
      this.imageWidth = width;
      this.layoutDirty = true;
   }

   /**
    * Each image URL must be empty or have its image loaded, and then every child must report ready
    * through ItemListScreen.allReady.
    */
   public final boolean areAllImagesReady() {
      boolean imagesReady = (StringUtil.isEmpty(this.imageUrl) || this.image != null) && (StringUtil.isEmpty(this.secondaryImageUrl) || this.secondaryImage != null);
      return !imagesReady ? false : ItemListScreen.allReady(this.children);
   }

   public final long getTime() {
      return this.itemId;
   }

   public final void setTime(long time) {
      this.itemId = time;
   }

   public final boolean isHighlighted() {
      return (this.rowAttributes & 2) != 0;
   }

   public final boolean isCollapsible() {
      return (this.rowAttributes & 4) != 0;
   }

   public final boolean isIndented() {
      return (this.rowAttributes & 8) != 0;
   }

   public boolean isCompact() {
      return (this.rowAttributes & 16) != 0;
   }

   public final boolean isHidden() {
      return (this.rowAttributes & 32) != 0;
   }

   /**
    * Full text is split into separate items for indented rows or on screens with pointer pull
    * menus; otherwise it stays a single non-wrapping block.
    */
   private boolean splitsFullText() {
      return this.isIndented() || this.screen != null && this.screen.usesPointerPullMenus();
   }

   private int getBackgroundColor() {
      return this.bgColor < 0 ? ColorTheme.groupBackground : this.bgColor;
   }

   public final void setTitle(String text) {
      this.titleField.setText(text);
      this.layoutDirty = true;
   }

   public final String getTitle() {
      return this.titleField.text;
   }

   public final void addAttributes(int flags) {
      this.rowAttributes |= flags;
   }

   public final void removeAttributes(int flags) {
      this.rowAttributes &= ~flags;
   }

   /**
    * Never returns null, so callers can read its size; the empty image counts as zero size in
    * computeDimension.
    */
   public Image getImageOrDefault() {
      return this.image == null ? Icons.emptyImage : this.image;
   }

   /**
    * The URL when set, else the size as "WxH"; for example imageWidth 32 and imageHeight 0 give
    * "32x0".
    */
   public final String getImageKey() {
      return StringUtil.orDefault(this.imageUrl, new StringBuffer().append(this.imageWidth).append("x").append(this.imageHeight).toString());
   }

   /**
    * An unchanged URL keeps the loaded image; a new one clears it through setImage, which also
    * requests relayout if the size changes.
    */
   public final void setImageUrl(String url) {
      if (!StringUtil.equal(url, this.imageUrl)) {
         this.imageUrl = url;
         this.setImage((Image)null);
      }
   }

   public Image getSecondaryImageOrDefault() {
      return this.secondaryImage == null ? Icons.emptyImage : this.secondaryImage;
   }

   public byte getMaxLines() {
      return this.maxLines;
   }

   public final synchronized void setFullText(String text) {
      this.fullTextField.setText(text);
      this.layoutDirty = true;
   }

   public final String getFullText() {
      return this.fullTextField.text;
   }

   // Text of a line: 0 = first line, 1 = second line
   public String getText(int line) {
      return line == 0 ? this.firstLineField.text : this.secondLineField.text;
   }

   public final void setLineTexts(String firstLine, String secondLine) {
      this.firstLineField.setText(firstLine);
      this.secondLineField.setText(secondLine);
      this.layoutDirty = true;
   }

   public final void setFirstLineText(String text) {
      this.firstLineField.setText(text);
      this.layoutDirty = true;
   }

   public final void setSecondLineText(String text) {
      this.secondLineField.setText(text);
      this.layoutDirty = true;
   }

   public final void setRightSideText(String text) {
      this.rightSideField.setText(text);
      this.layoutDirty = true;
   }

   public final String getRightSideText() {
      return this.rightSideField.text;
   }

   public final boolean isChecked() {
      // The checked flag counts only while the check box is enabled.
      return this.checkEnabled ? this.checked : false;
   }

   public final void setChecked(boolean state) {
      // With the check box disabled the flag is forced to false, so enable the box first.
      this.checked = this.checkEnabled ? state : false;
   }

   private int getLeftImageWidth() {
      // Uses the stored imageWidth as a minimum over the actual image width.
      return computeDimension(this.getImageOrDefault(), this.imageWidth, true);
   }

   private int getLeftImageHeight() {
      return computeDimension(this.getImageOrDefault(), this.imageHeight, false);
   }

   /**
    * Text width after the left image with a 4 px gap, 8 px of padding and the right image with 2
    * px. Example: 240 wide, a 32 px image and a 16 px right image give 240-36-8-18 = 178.
    */
   public static int computeTextWidth(int totalWidth, int imageWidth, Image rightImage) {
      return totalWidth - (imageWidth == 0 ? 0 : imageWidth + 4) - 8 - (rightImage == null ? 0 : rightImage.getWidth() + 2);
   }

   private static int valueOrDefault(int value, int fallback) {
      return value < 0 ? fallback : value;
   }

   /**
    * Applies colours, style bits and wrapping to one text block; configureFields runs it for all
    * five blocks at every layout.
    */
   public static void configureField(TextBlock field, int fontColor, int selectedColor, int style, boolean wordWrap) {
      field.fontColor = fontColor;
      field.selectedColor = selectedColor;
      field.style = style;
      field.setWordWrap(wordWrap);
   }

   public final void setTitleColor(int color) {
      this.titleColor = color;
      this.titleField.fontColor = this.titleColor;
   }

   /**
    * Lets a LabeledItem subclass refresh its text before the fields are configured from it.
    */
   public final void onBeforeLayout() {
      if (this instanceof LabeledItem) {
         ((LabeledItem)this).updateText();
      }

   }

   /**
    * Lets a LabeledItem subclass rebuild its sub items after configuration, before they are merged
    * into children.
    */
   public final void onAfterLayout() {
      if (this instanceof LabeledItem) {
         ((LabeledItem)this).buildSubItems();
      }

   }

   /**
    * Runs at every layout, even when nothing is dirty, so colour and visibility changes take
    * effect without a reflow.
    */
   private void configureFields() {
      if (StringUtil.startsWith(this.rightSideField.text, "$:")) {
         this.actionText = this.rightSideField.text;
      }

      int alignment;
      // the right side text takes the opposite alignment of the row
      int rightSideAlignment = (alignment = (this.style & 8) == 0 ? 0 : 8) == 8 ? 0 : 8;
      configureField(this.rightSideField, valueOrDefault(this.rightSideColor, 9419492), ColorTheme.blockRightFocusText, rightSideAlignment, true);
      // The title always gets bits 2, plus 16 when selectable. A highlighted row uses bit 4
      // instead of the row alignment; otherwise titleAlignment 1 adds 4 and 2 adds 8 to the row
      // alignment.
      configureField(this.titleField, valueOrDefault(this.titleColor, this.isCollapsible() ? ColorTheme.groupTitleText : ColorTheme.blockTitleText), ColorTheme.blockTitleFocusText, 2 | (this.isSelectable() ? 16 : 0) | (this.isHighlighted() ? 4 : alignment | (this.titleAlignment == 1 ? 4 : this.titleAlignment == 2 ? 8 : 0)), this.wrapText);
      configureField(this.firstLineField, valueOrDefault(this.firstLineColor, ColorTheme.blockText), ColorTheme.blockFocusText, alignment | 2, true);
      configureField(this.secondLineField, valueOrDefault(this.secondLineColor, 8421504), ColorTheme.blockSecondLineFocusText, alignment | 2, true);
      // The full text shares the second-line colour but does not wrap, unlike the other four
      // blocks.
      configureField(this.fullTextField, valueOrDefault(this.secondLineColor, 8421504), ColorTheme.blockSecondLineFocusText, alignment | 2, false);
      // A block with empty text is hidden, and layout and painting skip hidden children.
      this.titleField.setVisibleAndRepaint(!StringUtil.isEmpty(this.titleField.text), false);
      this.rightSideField.setVisibleAndRepaint(!StringUtil.isEmpty(this.rightSideField.text), false);
      this.firstLineField.setVisibleAndRepaint(!StringUtil.isEmpty(this.firstLineField.text), false);
      this.secondLineField.setVisibleAndRepaint(!StringUtil.isEmpty(this.secondLineField.text), false);
      this.fullTextField.setVisibleAndRepaint(!StringUtil.isEmpty(this.fullTextField.text), false);
   }

   /**
    * Lays out the row at (x, y) within width and returns, in result, the left edge and twice the
    * row's bottom. The children are reflowed only when layoutDirty; otherwise the cached
    * childrenHeight decides the height.
    */
   public final void layoutContent(Font font, short x, int y, short leftEdge, int bottom, short width, int[] result) {
      // updateText must come before configureFields so that visibility follows the new text;
      // buildSubItems comes after so its items are merged below.
      this.onBeforeLayout();
      this.configureFields();
      this.onAfterLayout();
      if ((this.firstLineField.isShown() || this.secondLineField.isShown()) && this.maxLines > 0) {
         this.minLines = this.maxLines;
      }

      // A row without full text becomes compact, which vertically centres its children when
      // painted.
      if (!this.fullTextField.isShown()) {
         this.rowAttributes |= 16;
      }

      if (this.subItems != null) {
         synchronized(this.children) {
            for(int i = 0; i < this.subItems.size(); ++i) {
               Object subItem = this.subItems.elementAt(i);
               // Skips items already present, so repeated layouts never add a sub item twice.
               if (!this.children.contains(subItem)) {
                  this.children.addElement(subItem);
               }
            }
         }
      }

      if (!StringUtil.isEmpty(this.actionText)) {
         // The right-side key is looked up as a setting; when the result equals the key itself,
         // the row is hidden.
         String settingValue = MORANGE.instance.getSettingValue(this.actionText);
         if (this.actionText.equals(settingValue)) {
            this.setVisible(false);
         }

         // A "✓" value shows a check icon instead of text: on the right (bit 128) for left-aligned
         // rows, or as the left image (bit 256) for right-aligned ones. The text is then cleared.
         if ("✓".equals(settingValue)) {
            if ((this.style & 8) == 0) {
               this.addAttributes(128);
            } else {
               this.addAttributes(256);
               this.setImage(Icons.get(Icons.ICON_CHECK));
            }

            settingValue = "";
         } else if ((this.style & 8) == 0) {
            this.removeAttributes(128);
         } else {
            // For right-aligned rows any other value clears the left image and keeps bit 256,
            // which stops resolveRightImage falling back to the link icon.
            this.addAttributes(256);
            this.setImage((Image)null);
         }

         this.rightSideField.setText(settingValue);
         this.layoutDirty = true;
      }

      // The row starts xMargin in from x and is narrower by twice that margin.
      this.startX = (short)(x + this.xMargin);
      this.startY = y;
      this.layoutWidth = (short)(width - this.xMargin * 2);
      int leftImageWidth = this.getLeftImageWidth();
      Image rightIcon = this.resolveRightImage();
      int rightIconWidth = this.computeRightImageWidth();
      int checkWidth = this.checkEnabled ? this.getCheckImage().getWidth() + 4 : 0;
      // Same formula as computeTextWidth, plus the check box and its 4 px gap. Example:
      // layoutWidth 230, a 32 px image and a 12 px check icon give 230-36-16-8 = 170.
      int textWidth = this.layoutWidth - (short)((leftImageWidth == 0 ? 0 : leftImageWidth + 4) + checkWidth) - 8 - (rightIconWidth == 0 ? 0 : rightIconWidth + 2);
      if (this.layoutDirty) {
         Vector items = this.children;
         synchronized(items) {
            // Removes children whose data is the full text field, the pieces of an earlier split,
            // so a new split does not duplicate them.
            for(int i = 0; i < items.size(); ++i) {
               if (((PageItem)items.elementAt(i)).getData() == this.fullTextField) {
                  items.removeElementAt(i);
                  --i;
               }
            }
         }

         // split the full text into separate items placed right after its field
         if (this.splitsFullText() && this.fullTextField.isShown()) {
            // The whole field is hidden and replaced by its pieces; configureFields shows it again
            // at the next layout when its text is non-empty, ready for a new split.
            this.fullTextField.setVisibleAndRepaint(false, false);
            Vector pieces = new Vector();
            String fullText = this.fullTextField.text;
            Smiley.splitIntoItems(this.screen, pieces, fullText, 0, fullText.length(), this.fullTextField.style & ~2, this.fullTextField.fontColor, this.fullTextField.backgroundColor, this.fullTextField.getUrl(), true, this.fullTextField);
            synchronized(this.children) {
               int index = this.children.indexOf(this.fullTextField);

               // Inserting backwards at index+1 keeps the pieces in order: A, B, C go in as C,
               // then B before C, then A before B.
               for(int i = pieces.size() - 1; i >= 0; --i) {
                  this.children.insertElementAt(pieces.elementAt(i), index + 1);
               }
            }
         }

         // Flow state: lineY is the top of the current line, nextY the lowest bottom so far, leftX
         // and rightX the cursors for left and right-aligned items, and remaining the free width
         // on the line.
         this.childrenHeight = 0;
         Vector rowItems;
         if ((rowItems = this.children) != null) {
            synchronized(rowItems) {
               int nextY = 0;
               int lineY = 0;
               short maxWidth = (short)textWidth;
               short leftX = 0;
               short rightX = 0;
               byte linesLeft = this.maxLines;
               // The title line does not use up the body budget; for example maxLines 2 with a
               // shown title allows 3 lines.
               if (this.titleField.isShown() && linesLeft > 0) {
                  ++linesLeft;
               }

               int remaining = maxWidth;

               for(int i = 0; i < rowItems.size(); ++i) {
                  // Items laid out once the budget is already zero still get positions but add
                  // nothing to childrenHeight.
                  boolean overflow = linesLeft == 0;
                  PageItem item;
                  if ((item = (PageItem)rowItems.elementAt(i)).isShown()) {
                     int itemStyle;
                     // style flag 1 starts a new line
                     if (((itemStyle = item.style) & 1) != 0) {
                        rightX = 0;
                        leftX = 0;
                        lineY = nextY;
                        remaining = maxWidth;
                     }

                     // Style bit 8 places the item from the right-hand cursor; each side keeps its
                     // own cursor on the same line.
                     boolean alignRight = (itemStyle & 8) != 0;
                     if (item instanceof TextBlock) {
                        TextBlock block;
                        (block = (TextBlock)item).onLayoutChanged();
                        block.layout(block.getFont(), alignRight ? rightX : leftX, lineY, (short)0, nextY, maxWidth, layoutBuffer, remaining, linesLeft);
                        // A text block that ends on a later line than it started uses its line
                        // count from the budget, which is then held at zero rather than going
                        // negative.
                        if (linesLeft >= 0 && layoutBuffer[1] > lineY && (linesLeft -= block.getLineCount()) < 0) {
                           linesLeft = 0;
                        }
                     } else {
                        item.layout(alignRight ? rightX : leftX, lineY, 0, nextY, maxWidth, layoutBuffer);
                        // Any other child that moves past the current line uses one line; when
                        // that empties the budget, the child itself is not counted in the height.
                        if (linesLeft >= 0 && layoutBuffer[1] > lineY) {
                           if (--linesLeft < 0) {
                              linesLeft = 0;
                           }

                           if (linesLeft == 0) {
                              overflow = true;
                           }
                        }
                     }

                     if (alignRight) {
                        rightX = (short)layoutBuffer[0];
                     } else {
                        leftX = (short)layoutBuffer[0];
                     }

                     int base;
                     int used;
                     // An item that stayed on the same line reduces the remaining width by its
                     // visible width; one that wrapped leaves the full width minus its end x.
                     // Example: 170 free, a 60 px item on the line leaves 110.
                     if (lineY == layoutBuffer[1]) {
                        base = remaining;
                        used = item.getVisibleWidth();
                     } else {
                        base = maxWidth;
                        used = layoutBuffer[0];
                     }

                     remaining = base - used;
                     lineY = layoutBuffer[1];
                     nextY = layoutBuffer[2];
                     if (!overflow) {
                        // The height is the lowest bottom among counted children, measured from
                        // the row's content origin.
                        this.childrenHeight = Math.max(this.childrenHeight, item.startY + item.getVisibleHeight());
                     }
                  }
               }
            }
         }

         // Cleared only after a full pass, so later layouts reuse childrenHeight until a setter
         // marks the row dirty again.
         this.layoutDirty = false;
      }

      int leftImageHeight = this.getLeftImageHeight();
      int contentHeight;
      if (this.isHighlighted()) {
         // A highlighted row ignores its children for height: two lines, or one and a half with
         // layoutFlags bit 2; at lineHeight 20 that is 40 or 30.
         contentHeight = (this.layoutFlags & 2) != 0 ? Icons.lineHeight * 3 / 2 : Icons.lineHeight * 2;
      } else {
         // The image block is the taller of the right icon and the left image plus 4 px; an image
         // of zero height adds nothing.
         int imageBlockHeight = Math.max(rightIcon == null ? 0 : this.computeRightImageHeight(), leftImageHeight == 0 ? 0 : leftImageHeight + 4);
         int textHeight = this.childrenHeight;
         if (this.minLines > 0) {
            // Equals minLines times lineHeight; for example minLines 3 at 16 px gives 16+32 = 48.
            textHeight = Math.max(textHeight, (this.minLines > 0 ? Icons.lineHeight : 0) + (this.minLines > 1 ? (this.minLines - 1) * Icons.lineHeight : 0));
         }

         contentHeight = Math.max(imageBlockHeight, textHeight);
      }

      // Example: a content height of 48 with yMargin 2 gives a row height of 48+4-2 = 50.
      this.rowHeight = contentHeight + this.yMargin * 2 - 2;
      // The row reports its bottom both as the next line position and as the overall bottom.
      result[1] = result[2] = this.startY + this.rowHeight;
      result[0] = leftEdge;
   }

   public final int getHeight() {
      return this.rowHeight;
   }

   public final int getWidth() {
      return this.layoutWidth;
   }

   public boolean hasUrl() {
      // Checkable and collapsible rows react to activation even without a URL.
      return !StringUtil.isEmpty(this.getUrl()) || this.isCollapsible() || this.checkEnabled;
   }

   /**
    * The check box takes precedence, then collapsing, then the URL action; only one of them runs
    * per activation.
    */
   public void fireUrlAction() {
      if (this.checkEnabled) {
         this.setChecked(!this.isChecked());
         this.screen.notifyStateChange(this);
         ItemListScreen.refresh();
      } else if (this.isCollapsible()) {
         // Toggling swaps the shared icon, which is what isExpanded and the isOpen property read;
         // a full relayout follows because children may appear or disappear.
         this.openStateImage = this.openStateImage == imageClosed ? imageOpen : imageClosed;
         this.screen.notifyStateChange(this);
         this.screen.requestLayoutNow();
      } else {
         Vector commands;
         if (!StringUtil.isEmpty(this.confirmMessage)) {
            commands = new Vector();
            // The Yes command carries this row, and the No command carries nothing; the choice box
            // gets no listener of its own.
            MenuCommand yesCommand = new MenuCommand(2, "Yes", 1, 0, this);
            MenuCommand noCommand = new MenuCommand(3, "No", 1, 1, (Object)null);
            commands.addElement(yesCommand);
            commands.addElement(noCommand);
            this.screen.showChoiceBox(this.confirmMessage, (CommandListener)null, commands, 0);
         } else if (this.screen.navigateTo(this) && (this.rowAttributes & 1) != 0) {
            this.screen.removeItem(this);
         }

      }
   }

   private Image getCheckImage() {
      return Icons.get(this.isChecked() ? Icons.ICON_CHECKED : Icons.ICON_UNCHECKED);
   }

   public final void setRightImage(Image newImage) {
      // Like setImage, relayout is requested only when the effective right-image size changes.
      int oldWidth = this.computeRightImageWidth();
      int oldHeight = this.computeRightImageHeight();
      this.rightImage = newImage;
      if (this.computeRightImageWidth() != oldWidth || this.computeRightImageHeight() != oldHeight) {
         this.onLayoutChanged();
      }

   }

   public final String getRightImageKey() {
      // The right-image URL, or "WxH" from the right image size fields, for example "16x16".
      return StringUtil.orDefault(this.rightImageUrl, new StringBuffer().append(this.rightImageWidth).append("x").append(this.rightImageHeight).toString());
   }

   public Image getRightImage() {
      return this.rightImage;
   }

   private static int computeDimension(Image source, int preferred, boolean horizontal) {
      // Null and the empty image count as size 0. A positive preferred size acts as a minimum:
      // preferred 32 with a 48 px image gives 48, and preferred 0 with a 16 px image gives 16.
      int actual = source != null && source != Icons.emptyImage ? (horizontal ? source.getWidth() : source.getHeight()) : 0;
      return preferred > 0 ? Math.max(preferred, actual) : actual;
   }

   private int computeRightImageWidth() {
      return computeDimension(this.resolveRightImage(), this.rightImageWidth, true);
   }

   private int computeRightImageHeight() {
      return computeDimension(this.resolveRightImage(), this.rightImageHeight, false);
   }

   /**
    * Chooses the right icon in this order: explicit image, nothing while a right-image URL is
    * pending, the open or closed icon, nothing when highlighted, the check icon for bit 128,
    * nothing for bit 256, and otherwise a link icon only when the row has a URL.
    */
   private Image resolveRightImage() {
      if (this.rightImage != null) {
         return this.rightImage;
      } else if (!StringUtil.isEmpty(this.rightImageUrl)) {
         return null;
      } else if (this.isCollapsible()) {
         return this.openStateImage;
      } else if (this.isHighlighted()) {
         return null;
      } else if ((this.rowAttributes & 128) != 0) {
         return Icons.get(Icons.ICON_CHECK);
      } else {
         return (this.rowAttributes & 256) != 0 ? null : (!StringUtil.isEmpty(this.getUrl()) ? Icons.get(Icons.ICON_LINK) : null);
      }
   }

   public final boolean isTopAligned() {
      return (this.rowAttributes & 512) != 0;
   }

   public final PageItem findItemAt(int pointX, int pointY, int action) {
      // Hit-testing runs the paint pass with no Graphics, at origin 0 and the full screen width,
      // and returns the child under the point.
      return this.paintItem((Graphics)null, 0, 0, ItemListScreen.screenWidth, 0, false, pointX, pointY, action);
   }

   public final void paintContent(Graphics graphics, int x, int y, int width, int rowTop, boolean focused) {
      // Coordinates of -1 mean no pointer, so children are highlighted by row focus alone.
      this.paintItem(graphics, x, y, width, rowTop, focused, -1, -1, -1);
   }

   // paints the row when graphics is given and returns the child hit at the given point
   private PageItem paintItem(Graphics graphics, int x, int y, int width, int rowTop, boolean focused, int pointX, int pointY, int action) {
      int left = x + this.startX;
      int height = this.rowHeight;
      int top = y + rowTop;
      Image rightIcon = this.resolveRightImage();
      // An unfocused collapsible row without its own bgColor uses the group title background.
      int background = focused ? ColorTheme.listItemBgFocused : this.getBackgroundColor();
      int border = this.borderColor < 0 ? ColorTheme.blockBorder : this.borderColor;
      if (!focused && this.isCollapsible() && this.bgColor < 0) {
         background = ColorTheme.groupTitleBackground;
      }

      if (graphics != null) {
         if (focused) {
            // A negative focused theme colour means the focus gradient is drawn instead of a flat
            // fill.
            if (background >= 0) {
               graphics.setColor(background);
               graphics.fillRect(left, top, this.layoutWidth, height);
            } else {
               GradientCache.drawGradient(graphics, left, top, this.layoutWidth - 1, height, ColorTheme.focusedStart, ColorTheme.focusedEnd, false);
            }

            if (this.borderColor >= 0) {
               graphics.setColor(border);
               graphics.drawRect(left, top, this.layoutWidth, height);
            }

            graphics.setColor(ColorTheme.focusedTop);
            graphics.drawLine(left, top, left + this.layoutWidth - 1, top);
         } else if (this.gradientStart >= 0 && this.gradientEnd >= 0) {
            if (this.hasBevel) {
               StreamUtil.drawBevel(graphics, left, top, this.layoutWidth, height, -1, -1, 13553358, 13553358, 4473924, 4473924);
            }

            if (this.gradientStart == this.gradientEnd) {
               GradientCache.drawGradient(graphics, left, top, this.layoutWidth - 1, height, this.gradientStart);
            } else {
               GradientCache.drawGradient(graphics, left, top, this.layoutWidth - 1, height, this.gradientStart, this.gradientEnd, false);
            }

            if (this.isHighlighted()) {
               graphics.setColor(border);
               graphics.drawRect(left, top, this.layoutWidth, height);
            }
         } else if (this.isHighlighted()) {
            // A highlighted row without bgColor gets a fixed default fill colour.
            GradientCache.drawGradient(graphics, left, top, this.layoutWidth - 1, height, this.bgColor < 0 ? 13553358 : this.bgColor);
            graphics.setColor(border);
            graphics.drawRect(left, top, this.layoutWidth, height);
         } else {
            if (background >= 0) {
               if (this.isCollapsible()) {
                  GradientCache.drawGradient(graphics, left, top, this.layoutWidth - 1, height, background);
               } else {
                  if (this.hasBevel) {
                     StreamUtil.drawBevel(graphics, left, top, this.layoutWidth, height, -1, -1, 13553358, 13553358, 4473924, 4473924);
                  }

                  graphics.setColor(background);
                  graphics.fillRect(left, top, this.layoutWidth, height);
               }
            }

            // The top line uses whatever colour the previous fill set, and is drawn even when no
            // fill happened.
            if (!this.hideTopLine) {
               graphics.drawLine(left, top, left + this.layoutWidth - 1, top);
            }

            if (this.borderColor >= 0) {
               graphics.setColor(border);
               graphics.drawRect(left, top, this.layoutWidth, height);
            }
         }
      }

      // Children, the check box and the left image are placed inside the vertical margins; the 4
      // px step matches the gap subtracted in layoutContent.
      int innerHeight = height - this.yMargin * 2;
      int innerTop = top + this.yMargin;
      left += 4;
      if (this.checkEnabled) {
         Image checkIcon = this.getCheckImage();
         if (graphics != null) {
            // The check box is centred vertically in the inner area, and the cursor moves past it
            // by its width plus 4.
            graphics.drawImage(checkIcon, left, innerTop + (innerHeight - checkIcon.getHeight()) / 2, 0);
         }

         left += checkIcon.getWidth() + 4;
      }

      Image leftIcon = this.getImageOrDefault();
      int leftWidth = this.getLeftImageWidth();
      int leftHeight = this.getLeftImageHeight();
      // The left image is centred vertically unless bit 512 pins it to the top; it always sits 1
      // px lower.
      int iconY = innerTop + (this.isTopAligned() ? 0 : (innerHeight - leftHeight) / 2) + 1;
      // An image narrower than imageWidth is centred in the reserved slot; for example a 20 px
      // image in a 32 px slot moves 6 px right.
      int iconX = left + (this.imageWidth > leftIcon.getWidth() ? (this.imageWidth - leftIcon.getWidth()) / 2 : 0);
      // Placeholder images reserve space but are not drawn.
      if (graphics != null && leftIcon != Icons.spacerImage && leftIcon != Icons.blankImage && leftIcon != Icons.emptyImage) {
         graphics.drawImage(leftIcon, iconX, iconY, 0);
      }

      Image overlayIcon = this.getSecondaryImageOrDefault();
      if (graphics != null && overlayIcon != null && overlayIcon != Icons.spacerImage && overlayIcon != Icons.blankImage && overlayIcon != Icons.emptyImage) {
         // The overlay is aligned to the bottom-right corner of the left image's box.
         graphics.drawImage(overlayIcon, iconX + leftWidth - overlayIcon.getWidth(), iconY + leftHeight - overlayIcon.getHeight(), 0);
      }

      if (leftWidth > 0) {
         left += leftWidth + 4;
      }

      PageItem hitItem = null;
      Vector items;
      if ((items = this.children) != null) {
         // Compact rows centre the whole children block vertically in the full row height,
         // overriding the margin-based top.
         if (this.isCompact()) {
            innerTop = y + rowTop + (height - this.childrenHeight) / 2;
         }

         synchronized(items) {
            int childX = left;
            // The caller's clip is saved so that it can be restored after the children are drawn
            // inside the text area.
            int clipX = graphics == null ? 0 : graphics.getClipX();
            int clipY = graphics == null ? 0 : graphics.getClipY();
            int clipWidth = graphics == null ? 0 : graphics.getClipWidth();
            int clipHeight = graphics == null ? 0 : graphics.getClipHeight();
            if (graphics != null) {
               graphics.setClip(childX, innerTop, clipWidth - childX, height);
            }

            for(int i = 0; i < items.size(); ++i) {
               PageItem child;
               if ((child = (PageItem)items.elementAt(i)).isShown()) {
                  int childY = child.startY;
                  // The point is made relative to the children's x origin and the row's startY
                  // before being tested.
                  boolean active = child.isActiveAt(pointX - childX, pointY - this.startY, action);
                  if (graphics != null) {
                     if (child instanceof ImageItem) {
                        ((ImageItem)child).paintContent(graphics, childX, innerTop + childY, width, 0, focused && (pointX < 0 || pointY < 0 || active));
                     } else {
                        // Other children are highlighted by row focus without a pointer, except
                        // command buttons, which are highlighted only when under the pointer.
                        child.paint(graphics, childX, innerTop + childY, width, 0, !(child instanceof CommandButton) && focused && (pointX < 0 || pointY < 0) || active);
                     }
                  }

                  if (active) {
                     // When several children match, the last one shown in the list wins.
                     hitItem = child;
                  }
               }
            }

            if (graphics != null) {
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
         }
      }

      if (graphics != null && rightIcon != null) {
         // The right icon is drawn 4 px inside the row's right edge and centred in the full row
         // height, not the inner area.
         graphics.drawImage(rightIcon, x + this.startX + this.layoutWidth - 4 - this.computeRightImageWidth(), y + rowTop + (height - this.computeRightImageHeight()) / 2, 0);
      }

      // The separator image is drawn only on plain, unfocused, unhighlighted rows with a top line,
      // no custom border and layoutFlags bit 1 clear, clipped to the row width.
      if (graphics != null && !focused && !this.isHighlighted() && !this.hideTopLine && this.borderColor < 0 && (this.layoutFlags & 1) == 0) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         graphics.setClip(clipX, clipY, this.layoutWidth, clipHeight);
         graphics.drawImage(Icons.separatorImage, x + this.startX, y + rowTop, 0);
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }

      return hitItem;
   }

   public final void setSecondaryColor(int color) {
      // One colour drives both the second line and the full text, matching configureFields, which
      // gives both the same colour.
      this.secondLineColor = color;
      this.fullTextField.fontColor = color;
      this.secondLineField.fontColor = color;
   }

   /**
    * Names are matched with StringUtil.equalsIgnoreCase; names not handled here go to the
    * superclass.
    */
   public final String getStringProperty(String name) {
      if (StringUtil.equalsIgnoreCase("imageUrl", name, true)) {
         return this.imageUrl;
      } else if (StringUtil.equalsIgnoreCase("secondaryImageUrl", name, true)) {
         return this.secondaryImageUrl;
      } else if (StringUtil.equalsIgnoreCase("confirmMessage", name, true)) {
         return this.confirmMessage;
      } else if (StringUtil.equalsIgnoreCase("title", name, true)) {
         return this.getTitle();
      } else if (StringUtil.equalsIgnoreCase("fullText", name, true)) {
         return this.getFullText();
      } else if (StringUtil.equalsIgnoreCase("rightSideText", name, true)) {
         return this.getRightSideText();
      } else {
         return StringUtil.equalsIgnoreCase("rightImageUrl", name, true) ? this.rightImageUrl : super.getStringProperty(name);
      }
   }

   public final void setStringProperty(String name, String text) {
      if (StringUtil.equalsIgnoreCase("confirmMessage", name, true)) {
         this.confirmMessage = text;
      } else if (StringUtil.equalsIgnoreCase("bgColor", name, true)) {
         // Colour values are parsed as hexadecimal, with the current value as the fallback
         // argument; a repaint follows because geometry is unchanged.
         this.bgColor = StringUtil.parseInt(text, 16, this.bgColor);
         ItemListScreen.refresh();
      } else if (StringUtil.equalsIgnoreCase("titleColor", name, true)) {
         this.titleColor = StringUtil.parseInt(text, 16, this.titleColor);
         this.titleField.fontColor = this.titleColor;
         ItemListScreen.refresh();
      } else if (StringUtil.equalsIgnoreCase("firstLineColor", name, true)) {
         this.firstLineColor = StringUtil.parseInt(text, 16, this.firstLineColor);
         this.firstLineField.fontColor = this.firstLineColor;
         ItemListScreen.refresh();
      } else if (!StringUtil.equalsIgnoreCase("secondLineColor", name, true) && !StringUtil.equalsIgnoreCase("fullTextColor", name, true)) {
         if (StringUtil.equalsIgnoreCase("rightSideColor", name, true)) {
            this.rightSideColor = StringUtil.parseInt(text, 16, this.rightSideColor);
            this.rightSideField.fontColor = this.rightSideColor;
            ItemListScreen.refresh();
         } else if (StringUtil.equalsIgnoreCase("borderColor", name, true)) {
            this.borderColor = StringUtil.parseInt(text, 16, this.borderColor);
            ItemListScreen.refresh();
         } else if (StringUtil.equalsIgnoreCase("bgGradientStart", name, true)) {
            this.gradientStart = StringUtil.parseInt(text, 16, this.gradientStart);
            ItemListScreen.refresh();
         } else if (StringUtil.equalsIgnoreCase("bgGradientEnd", name, true)) {
            this.gradientEnd = StringUtil.parseInt(text, 16, this.gradientEnd);
            ItemListScreen.refresh();
         } else if (StringUtil.equalsIgnoreCase("imageUrl", name, true)) {
            // The URL setters clear the loaded image directly, without setImage, so no relayout is
            // flagged here.
            this.imageUrl = text;
            this.image = null;
         } else if (StringUtil.equalsIgnoreCase("secondaryImageUrl", name, true)) {
            this.secondaryImageUrl = text;
            this.secondaryImage = null;
         } else if (StringUtil.equalsIgnoreCase("value", name, true)) {
            this.value = text;
         } else if (StringUtil.equalsIgnoreCase("title", name, true)) {
            // Text changes mark the row dirty and ask the screen to lay out at once, because line
            // wrapping and height can change.
            this.setTitle(text);
            this.screen.requestLayoutNow();
         } else if (StringUtil.equalsIgnoreCase("rightSideText", name, true)) {
            this.setRightSideText(text);
            this.screen.requestLayoutNow();
         } else if (StringUtil.equalsIgnoreCase("fullText", name, true)) {
            this.setFullText(text);
            this.screen.requestLayoutNow();
         } else if (StringUtil.equalsIgnoreCase("firstLineText", name, true)) {
            this.setFirstLineText(text);
            this.screen.requestLayoutNow();
         } else if (StringUtil.equalsIgnoreCase("secondLineText", name, true)) {
            this.setSecondLineText(text);
            this.screen.requestLayoutNow();
         } else if (StringUtil.equalsIgnoreCase("rightImageUrl", name, true)) {
            this.rightImageUrl = text;
            this.rightImage = null;
         } else {
            super.setStringProperty(name, text);
         }
      } else {
         this.setSecondaryColor(StringUtil.parseInt(text, 16, this.secondLineColor));
         ItemListScreen.refresh();
      }
   }

   public final int getIntProperty(String name) {
      if (StringUtil.equalsIgnoreCase("checkEnabled", name, true)) {
         return this.checkEnabled ? 1 : 0;
      } else if (StringUtil.equalsIgnoreCase("isOpen", name, true)) {
         // Reports 0 only for the closed icon, so a freshly built row reads as open.
         return this.openStateImage == imageClosed ? 0 : 1;
      } else if (StringUtil.equalsIgnoreCase("isChecked", name, true)) {
         return this.checked ? 1 : 0;
      } else if (StringUtil.equalsIgnoreCase("maxLines", name, true)) {
         return this.maxLines;
      } else if (StringUtil.equalsIgnoreCase("minLines", name, true)) {
         return this.minLines;
      } else if (StringUtil.equalsIgnoreCase("attributes", name, true)) {
         return this.rowAttributes;
      } else if (StringUtil.equalsIgnoreCase("xMargin", name, true)) {
         return this.xMargin;
      } else if (StringUtil.equalsIgnoreCase("imageWidth", name, true)) {
         return this.imageWidth;
      } else if (StringUtil.equalsIgnoreCase("imageHeight", name, true)) {
         return this.imageHeight;
      } else if (StringUtil.equalsIgnoreCase("rightImageWidth", name, true)) {
         return this.rightImageWidth;
      } else {
         return StringUtil.equalsIgnoreCase("rightImageHeight", name, true) ? this.rightImageHeight : super.getIntProperty(name);
      }
   }

   public final void setIntProperty(String name, int number) {
      if (StringUtil.equalsIgnoreCase("checkEnabled", name, true)) {
         // Only 1 enables the check box; any other number disables it.
         this.checkEnabled = number == 1;
         this.layoutDirty = true;
         this.screen.requestLayoutNow();
      } else if (StringUtil.equalsIgnoreCase("isOpen", name, true)) {
         this.openStateImage = number == 0 ? imageClosed : imageOpen;
         this.screen.requestLayoutNow();
      } else if (StringUtil.equalsIgnoreCase("isChecked", name, true)) {
         // Sets the raw flag; isChecked still reports false while the check box is disabled.
         this.checked = number == 1;
         ItemListScreen.refresh();
      } else if (StringUtil.equalsIgnoreCase("maxLines", name, true)) {
         this.maxLines = (byte)number;
         this.layoutDirty = true;
         if (this.screen != null) this.screen.requestLayoutNow(); // null: not on a screen yet (Smiley)
      } else if (StringUtil.equalsIgnoreCase("minLines", name, true)) {
         this.minLines = (byte)number;
         this.layoutDirty = true;
         this.screen.requestLayoutNow();
      } else if (StringUtil.equalsIgnoreCase("attributes", name, true)) {
         this.rowAttributes = number;
         this.layoutDirty = true;
         this.screen.requestLayoutNow();
      } else if (StringUtil.equalsIgnoreCase("xMargin", name, true)) {
         this.xMargin = (byte)number;
         this.layoutDirty = true;
         if (this.screen != null) this.screen.requestLayoutNow(); // null: not on a screen yet (Smiley)
      } else if (StringUtil.equalsIgnoreCase("imageWidth", name, true)) {
         this.imageWidth = (short)number;
         this.layoutDirty = true;
         this.screen.requestLayoutNow();
      } else if (StringUtil.equalsIgnoreCase("imageHeight", name, true)) {
         this.imageHeight = (short)number;
         this.layoutDirty = true;
         this.screen.requestLayoutNow();
      } else if (StringUtil.equalsIgnoreCase("rightImageWidth", name, true)) {
         this.rightImageWidth = (short)number;
         this.layoutDirty = true;
         this.screen.requestLayoutNow();
      } else if (StringUtil.equalsIgnoreCase("rightImageHeight", name, true)) {
         this.rightImageHeight = (short)number;
         this.layoutDirty = true;
         this.screen.requestLayoutNow();
      } else if (StringUtil.equalsIgnoreCase("titleAlignment", name, true)) {
         this.titleAlignment = (byte)number;
         this.layoutDirty = true;
         this.screen.requestLayoutNow();
      } else {
         super.setIntProperty(name, number);
      }
   }

   public final String getValue() {
      // A checked row yields its value, or "on" when no value was set; an unchecked row yields an
      // empty string.
      return this.isChecked() ? StringUtil.orDefault(this.value, "on") : "";
   }

   public final void writeTo(OutputStream stream) throws IOException {
      // Only checked rows with an enabled check box write anything, so unchecked rows leave
      // nothing in the stream.
      if (this.checkEnabled && this.isChecked()) {
         super.writeTo(stream);
      }

   }

   /**
    * Duplicates each sub item under the name prefix_sub_i, for example "row_sub_0", or with no
    * name when the prefix is empty. Each copy is registered in the screen before it is collected;
    * null input gives null.
    */
   public static Vector cloneSubItems(String prefix, Vector items) {
      Vector copies = null;
      if (items != null) {
         copies = new Vector();
         synchronized(items) {
            for(int i = 0; i < items.size(); ++i) {
               PageItem copy;
               (copy = ((PageItem)items.elementAt(i)).duplicate(StringUtil.isEmpty(prefix) ? null : new StringBuffer().append(prefix).append("_sub_").append(i).toString())).registerInScreen();
               copies.addElement(copy);
            }
         }
      }

      return copies;
   }

   /**
    * Builds a fresh row on the same screen and copies the styling, state and texts onto it. Fields
    * not assigned here keep the constructor defaults, for example layoutFlags, hasBevel, yMargin
    * and rightImage.
    */
   public final PageItem createInstance(String prefix) {
      RowItem copy;
      (copy = new RowItem(this.screen)).rowAttributes = this.rowAttributes;
      copy.bgColor = this.bgColor;
      copy.borderColor = this.borderColor;
      copy.checkEnabled = this.checkEnabled;
      copy.confirmMessage = this.confirmMessage;
      copy.lockedState = this.lockedState;
      copy.hideTopLine = this.hideTopLine;
      copy.firstLineColor = this.firstLineColor;
      copy.imageHeight = this.imageHeight;
      copy.imageWidth = this.imageWidth;
      copy.openStateImage = this.openStateImage;
      copy.rowHeight = this.rowHeight;
      copy.image = this.image;
      copy.imageUrl = this.imageUrl;
      copy.checked = this.checked;
      copy.imageLoaded = this.imageLoaded;
      copy.maxLines = this.maxLines;
      copy.minLines = this.minLines;
      copy.itemId = this.itemId;
      copy.rightSideColor = this.rightSideColor;
      copy.secondLineColor = this.secondLineColor;
      copy.secondaryImage = this.secondaryImage;
      copy.secondaryImageUrl = this.secondaryImageUrl;
      copy.actionText = this.actionText;
      copy.titleAlignment = this.titleAlignment;
      copy.titleColor = this.titleColor;
      // Texts go through the copy's own text blocks, so the two rows never share a block.
      copy.titleField.setText(this.titleField.text);
      copy.rightSideField.setText(this.rightSideField.text);
      copy.firstLineField.setText(this.firstLineField.text);
      copy.secondLineField.setText(this.secondLineField.text);
      copy.setFullText(this.fullTextField.text);
      copy.value = this.value;
      copy.xMargin = this.xMargin;
      copy.gradientStart = this.gradientStart;
      copy.gradientEnd = this.gradientEnd;
      copy.rightImageUrl = this.rightImageUrl;
      Vector copiedSubItems;
      // Cloned sub items join the copy's children at its first layout, which is why the copy is
      // marked dirty.
      if ((copiedSubItems = cloneSubItems(prefix, this.subItems)) != null) {
         copy.subItems = copiedSubItems;
         copy.layoutDirty = true;
      }

      return copy;
   }

   /**
    * Applies one tagged record from the stream. Text and number records replace the field directly
    * and do not touch layoutDirty, which a new row already has set; unknown tags go to the
    * superclass.
    */
   public synchronized void readProperty(byte type, byte[] data) throws IOException {
      switch (type) {
         case 1:
            this.setCaption(StringUtil.fromBytes(data));
            return;
         case 2:
            if (data != null) {
               // Records 2, 38 and 39 take a single signed byte from the data.
               this.maxLines = data[0];
            }

            return;
         case 3:
            this.fullTextField.setText(StringUtil.fromBytes(data));
            return;
         case 4:
            this.firstLineField.setText(StringUtil.fromBytes(data));
            return;
         case 5:
            this.secondLineField.setText(StringUtil.fromBytes(data));
            return;
         case 6:
            this.rightSideField.setText(StringUtil.fromBytes(data));
            return;
         case 7:
            if (data != null) {
               // Image records decode the bytes at once and mark the row as having a loaded image.
               this.image = ImageLoader.createImage(data, 0, data.length);
               this.imageLoaded = true;
            }

            return;
         case 8:
            if (data != null) {
               this.secondaryImage = ImageLoader.createImage(data, 0, data.length);
               this.imageLoaded = true;
            }

            return;
         case 9:
            if (data != null && data.length > 0) {
               // The check box is enabled before setChecked, because setChecked forces false while
               // it is disabled.
               this.checkEnabled = true;
               this.setChecked(data[0] != 0);
            }

            return;
         case 10:
            this.value = StringUtil.fromBytes(data);
            return;
         case 21:
            this.titleField.setText(StringUtil.fromBytes(data));
            return;
         case 22:
            this.rowAttributes = StreamUtil.readInt(data);
            return;
         case 23:
            // Record 23 is read and ignored.
            return;
         case 24:
            // Read as an int, so the id stays within int range even though the field is a long.
            this.itemId = StreamUtil.readInt(data);
            return;
         case 25:
            this.titleColor = StreamUtil.readInt(data);
            return;
         case 26:
            this.firstLineColor = StreamUtil.readInt(data);
            return;
         case 27:
            this.secondLineColor = StreamUtil.readInt(data);
            return;
         case 28:
            this.rightSideColor = StreamUtil.readInt(data);
            return;
         case 29:
            this.imageWidth = (short)StreamUtil.readShort(data, 0);
            return;
         case 30:
            this.imageHeight = (short)StreamUtil.readShort(data, 0);
            return;
         case 31:
            // An empty or missing message falls back to the translated "Confirm?", so a
            // confirmation dialog always has text.
            this.confirmMessage = StringUtil.orDefault(StringUtil.fromBytes(data), Localizer.translate("Confirm?"));
            return;
         case 32:
            this.imageUrl = StringUtil.fromBytes(data);
            return;
         case 33:
            this.secondaryImageUrl = StringUtil.fromBytes(data);
            return;
         case 34:
            this.bgColor = StreamUtil.readInt(data);
            return;
         case 35:
            // A zero byte marks the row closed; any other value marks it open.
            this.openStateImage = data[0] == 0 ? imageClosed : imageOpen;
            return;
         case 36:
            this.titleAlignment = data[0];
            return;
         case 37:
            this.borderColor = StreamUtil.readInt(data);
            return;
         case 38:
            if (data != null) {
               this.minLines = data[0];
            }

            return;
         case 39:
            if (data != null) {
               this.xMargin = data[0];
            }

            return;
         case 40:
            this.gradientStart = StreamUtil.readInt(data);
            return;
         case 41:
            this.gradientEnd = StreamUtil.readInt(data);
            return;
         case 42:
            this.rightImageUrl = StringUtil.fromBytes(data);
            return;
         case 43:
            if (data != null) {
               this.rightImage = ImageLoader.createImage(data, 0, data.length);
               this.imageLoaded = true;
            }

            return;
         case 44:
            this.rightImageWidth = (short)StreamUtil.readShort(data, 0);
            return;
         case 45:
            this.rightImageHeight = (short)StreamUtil.readShort(data, 0);
            return;
         default:
            super.readProperty(type, data);
      }
   }
}
