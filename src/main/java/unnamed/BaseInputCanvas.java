/*
 * Abstract subclass of InputCanvas that adds no members of its own.
 */
package unnamed;

public abstract class BaseInputCanvas extends InputCanvas {
}
