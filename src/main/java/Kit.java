import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite set (SpriteSet in piece .6, Panel in .11): images cut into modules, frames made of
 * modules, and animations made of frames. GameCanvas sets the static basePath (and, for the
 * outfield sets, rampData and palette) just before each constructor call; the constructor takes
 * a copy of them, because palette is refilled in place for the away set.
 */
public class Kit {
   /** Resource folder of the next set built: "/", "/goalie" or "/ball". */
   public static String basePath;
   /** Key colours (r,g,b bytes, matched on the upper nibble) recoloured while not null. */
   public static byte[][] rampData;
   /** Replacement colour 0xRRGGBB for each key of rampData (same index). */
   public static int[] palette;

   /** Copies of the statics taken by the constructor. */
   public String path;
   public byte[][] ramps;
   public int[] colors;

   public Image[] images;
   public int imageCount;
   /** Five shorts per module: image index, x, y, w, h (the rectangle inside that image). */
   public short[] modules;
   /** Number of elements of each frame; frames are stored one after another. */
   public short[] frameSizes;
   /** Module index of each frame element. */
   public short[] frameData;
   /** Offset of each frame element's top-left from the foot point, in pixels. */
   public short[] frameOffsetsX;
   public short[] frameOffsetsY;
   /** Transform of each frame element: 0 none, 1 mirrored. */
   public byte[] flags;
   /** Index in sequences of the first step of each animation, plus one end entry. */
   public short[] animations;
   /** Frame index of each animation step. */
   public short[] sequences;
   /** Ticks each animation step lasts (same index as sequences). */
   public byte[] durations;

   /** Both arguments are always 0 in GameCanvas; their meaning is unknown and they are unused. */
   public Kit(int a, int b) {
      path = basePath;
      ramps = rampData;
      if (palette != null) {
         colors = new int[palette.length];
         System.arraycopy(palette, 0, colors, 0, palette.length);
      }
      // Still to do (match issue): read the set from resources under path (images and the
      // module/frame/animation tables above) and, while ramps != null, recolour each PNG palette
      // entry matching ramps[k] to colors[k] before creating the images. Until then the set is
      // empty (imageCount 0) and SpriteAnimation.paint draws nothing.
   }

   public int frameCount() {
      return frameSizes == null ? 0 : frameSizes.length;
   }

   /** Draws frame f with its foot point at (x,y); mirror flips it around x. */
   public void drawFrame(Graphics g, int f, int x, int y, boolean mirror) {
      if (images == null || imageCount == 0 || f < 0 || f >= frameCount()) {
         return;
      }
      int e = 0;
      for (int i = 0; i < f; i++) {
         e += frameSizes[i];
      }
      for (int end = e + frameSizes[f]; e < end; e++) {
         int m = frameData[e] * 5;
         Image img = images[modules[m]];
         int w = modules[m + 3];
         int h = modules[m + 4];
         if (img == null || w <= 0 || h <= 0) {
            continue;
         }
         boolean flip = (flags != null && (flags[e] & 1) != 0) != mirror;
         int dx = mirror ? x - frameOffsetsX[e] - w : x + frameOffsetsX[e];
         g.drawRegion(img, modules[m + 1], modules[m + 2], w, h, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
               dx, y + frameOffsetsY[e], Graphics.TOP | Graphics.LEFT);
      }
   }
}
