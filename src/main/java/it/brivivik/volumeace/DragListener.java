package it.brivivik.volumeace;

/**
 * Told by dnd each time a dragged row moves over another row: from is the row it was over, to the
 * row it is over now.
 */
public interface DragListener {
    void drag(int from, int to);
}
