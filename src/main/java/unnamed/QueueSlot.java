/*
 * Data for one ItemQueue slot: its state code, handler info and index.
 */
package unnamed;

public class QueueSlot {

    public int state;
    public boolean visible;
    public Object info;
    public int index;
}
