package app.util;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;

/** Pool which tracks obtained objects.
 *
 * @see Pool
 */
public abstract class TrackedPool <T> extends Pool<T> {

	public final Array<T> obtained = new Array<T>();

	/** Constructs a new pool. */
	public TrackedPool(){}

	@Override
	public final void free (T object) {
		obtained.removeValue(object, true);
		super.free(object);
	}

	@Override
	public final void freeAll(Array<T> objects){

		final var items = obtained.items;
		var size = obtained.size;
		int count = objects.size;

		// drop each freed object (matched by identity) from the tracked objects
		for(int index = 0; index < count; index++){
			T item = objects.get(index);
			for(int i = 0; i < size; i++){
				if(item == items[i]){
					obtained.removeIndex(i);
					// Shrinks the scan bound to match the list after each removal.
					size--;
					// Only the first identity match is dropped for each freed object.
					break;
				}
			}
		}

		super.freeAll(objects);
	}

	@Override
	public final T obtain () {
		T obj = super.obtain();
		obtained.add(obj);
		return obj;
	}

	/** Frees all objects obtained via {@link #obtain()} and clears the list. */
	public final void freeObtained(){
		// Frees before clearing, since the pool is handed the obtained set itself.
		super.freeAll(obtained);
		obtained.clear();
	}
}
