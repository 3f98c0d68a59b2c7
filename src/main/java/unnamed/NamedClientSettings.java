/*
 * A GoogleApiClient subclass carrying a name fixed at construction.
 */
package unnamed;

public class NamedClientSettings extends GoogleApiClient {

    private final String name;

    public NamedClientSettings(String name) {
        this.name = name;
    }
}
