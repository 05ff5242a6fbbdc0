/**
 * Growable array of Sprite2 references that keeps insertion order; items in positions 0 to count-1
 * are live.
 */
public class ObjectList {

	public Sprite2[] items;
	public int count;

	public ObjectList() {
		items = new Sprite2[500];
		count = 0;
	}

	public Sprite2 get(int index) {
		return items[index];
	}

	public void add(Sprite2 item) {
		// When full, the array grows by 200 slots, so the 501st add copies 500 entries into 700
		// slots.
		if (count + 1 > items.length) {
			Sprite2[] temp = new Sprite2[items.length + 200];
			System.arraycopy(items, 0, temp, 0, count);
			items = temp;
		}
		items[count++] = item;
	}

	public void remove(Sprite2 item) {
		if (count == 1) {
			count = 0;
			return;
		}
		int index = -1;
		for (int i = 0; i < count; i++) {
			if (items[i] == item) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			System.arraycopy(items, index + 1, items, index, count
					- (index + 1));
			count--;
		}
	}

	public void clear() {
		count = 0;
	}
}
