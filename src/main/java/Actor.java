/*
 * Base game object with empty tick, render and reset hooks.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
	public int layer;
	
	public void tick() {
		
	}
	public void render(Graphics g) {
		
	}
	public void reset() {
		
	}
	
	public static GameMath mathUtil;
	
}
