/*
 * Abstract action with no arguments and no result, run through execute.
 */
package unnamed;

public abstract class Callback {
    public abstract void execute();
}
