package it.brivivik.volumeace;

/**
 * Told by dnd when a dragged row is released: from is its first position, to the position it
 * takes once removed from there (the row it was dropped on).
 */
public interface DropListener {
    void drop(int from, int to);
}
