/**
 * Callbacks for a sprite finishing, updating, anchor events and other events; two return a
 * boolean.
 */
public interface SpriteListener {
	
	void onSpriteFinished(Sprite sprite);
	
	boolean onSpriteUpdate(Sprite sprite);
	
	boolean onAnchorEvent(Sprite sprite, int anchorType, int event);
	
	void onSpriteEvent(Sprite sprite, int event);
	
}
