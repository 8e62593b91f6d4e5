public interface Component2 {
	
	void update(Sprite sprite);
	
	boolean consume(Sprite sprite);
	
	boolean paintAt(Sprite sprite, int x, int y);
	
	void resize(Sprite sprite, int size);
	
}
