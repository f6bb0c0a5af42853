/** The two kits of a match: kits[0] home, kits[1] away. */
public class TeamData {
   /** One team's kit: 4 colours 0xRRGGBB, 4 alternative colours, 2 HUD marker colours. */
   public static class Colors {
      public int[] colors = new int[4];
      public int[] altColors = new int[4];
      public int[] markerColors = new int[2];
   }

   public Colors[] kits = { new Colors(), new Colors() };
}
