package it.brivivik.volumeace;

/**
 * Accepted by dnd.setRemoveListener. dnd removes no rows, so there is nothing to tell.
 */
public interface RemoveListener {
}
