import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite set: images cut into modules, frames made of modules, and animations made of frames,
 * read from the files kit.dat and kit0.png in the folder basePath. GameCanvas sets the static basePath (and, for the outfield sets, rampData and
 * palette) just before each constructor call; the constructor takes a copy of them, because
 * palette is refilled in place for the away set.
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
      // The set is read from <path>/kit.dat and the sheet <path>/kit<i>.png (see load).
      try {
         load(new DataInputStream(getClass().getResourceAsStream(dir() + "kit.dat")));
      } catch (Exception e) {
         imageCount = 0;
      }
   }

   String dir() {
      return path.endsWith("/") ? path : path + "/";
   }

   /**
    * kit.dat, big-endian: u8 image count; u16 module count, each u8 image, u16 x, y, w, h; u16
    * frame count, each u8 element count, each u16 module, s16 dx, s16 dy, u8 flags; u16 animation
    * count, each u8 step count, each u16 frame, u8 ticks. The sheets are paletted PNGs; while ramps
    * is set, their palette entries matching ramps[k] become colors[k].
    */
   void load(DataInputStream in) throws Exception {
      GameCanvas g = GameCanvas.instance;
      images = new Image[in.readUnsignedByte()];
      for (int i = 0; i < images.length; i++) {
         String name = dir() + "kit" + i;
         images[i] = ramps == null ? g.loadImage(name) : g.loadRecoloredImage(g.loadResourceBytes(name + ".png"), ramps, colors);
      }
      modules = new short[in.readUnsignedShort() * 5];
      for (int i = 0; i < modules.length; i += 5) {
         modules[i] = (short) in.readUnsignedByte();
         for (int k = 1; k < 5; k++) modules[i + k] = in.readShort();
      }
      frameSizes = new short[in.readUnsignedShort()];
      java.util.Vector el = new java.util.Vector();
      for (int f = 0; f < frameSizes.length; f++) {
         frameSizes[f] = (short) in.readUnsignedByte();
         for (int e = 0; e < frameSizes[f]; e++) {
            el.addElement(new int[] { in.readUnsignedShort(), in.readShort(), in.readShort(), in.readUnsignedByte() });
         }
      }
      int n = el.size();
      frameData = new short[n];
      frameOffsetsX = new short[n];
      frameOffsetsY = new short[n];
      flags = new byte[n];
      for (int e = 0; e < n; e++) {
         int[] v = (int[]) el.elementAt(e);
         frameData[e] = (short) v[0];
         frameOffsetsX[e] = (short) v[1];
         frameOffsetsY[e] = (short) v[2];
         flags[e] = (byte) v[3];
      }
      animations = new short[in.readUnsignedShort() + 1];
      el.removeAllElements();
      for (int a = 0; a + 1 < animations.length; a++) {
         animations[a + 1] = (short) (animations[a] + in.readUnsignedByte());
         for (int k = animations[a]; k < animations[a + 1]; k++) {
            el.addElement(new int[] { in.readUnsignedShort(), in.readUnsignedByte() });
         }
      }
      sequences = new short[el.size()];
      durations = new byte[el.size()];
      for (int k = 0; k < sequences.length; k++) {
         int[] v = (int[]) el.elementAt(k);
         sequences[k] = (short) v[0];
         durations[k] = (byte) v[1];
      }
      in.close();
      imageCount = images.length;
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
