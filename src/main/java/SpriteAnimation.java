import javax.microedition.lcdui.Graphics;

/** One running animation of a Kit, drawn with its foot point at (x, y) on the screen. */
public class SpriteAnimation {
   public Kit kit;
   /** Screen position of the foot point (GameCanvas sets it before paint). */
   public int x, y;
   /** Current animation id (0 = idle). */
   public int kind;
   /** Current step within the animation and ticks spent on it. */
   public int step, timer;
   public boolean mirror;

   public SpriteAnimation(Kit k) {
      kit = k;
   }

   /** Starts animation a from its first step (does nothing if a is already running). */
   public void setAnimation(int a) {
      if (a != kind) {
         kind = a;
         step = 0;
         timer = 0;
      }
   }

   private int steps() {
      if (kit == null || kit.animations == null || kind < 0 || kind + 1 >= kit.animations.length) {
         return 0;
      }
      return kit.animations[kind + 1] - kit.animations[kind];
   }

   /** Frame index of the current step, or -1 when the Kit has no such animation. */
   public int frame() {
      return steps() <= 0 ? -1 : kit.sequences[kit.animations[kind] + step];
   }

   /** One tick: moves on to the next step (looping) when the step's duration has passed. */
   public void update() {
      int n = steps();
      if (n <= 0) {
         return;
      }
      int d = kit.durations == null ? 1 : kit.durations[kit.animations[kind] + step];
      if (++timer >= d) {
         timer = 0;
         step = (step + 1) % n;
      }
   }

   /** Draws the current frame inside the match's view band (the clip may be left narrower). */
   public void paint(Graphics g) {
      GameCanvas c = GameCanvas.instance;
      if (c != null) c.setViewClip(0, 0, c.screenWidth, c.screenHeight);
      if (kit != null && kit.imageCount > 0) {
         kit.drawFrame(g, frame(), x, y, mirror);
      }
   }
}
