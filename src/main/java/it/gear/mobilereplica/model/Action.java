/*
 * Holds one action as a hash, meta text, integer type and long date plus an int id; values are set
 * only by the constructors and read through getters.
 */
package it.gear.mobilereplica.model;

public class Action {
    private int id;
    private String hash;
    private String meta;
    private int type;
    private long date;

    public int getId() {
        return id;
    }

    /**
     * Without an id argument the id is set to -1, while the other constructor takes it from the
     * caller.
     */
    public Action(String hash, String meta, int type, long date) {
        this.id = -1;
        this.hash = hash;
        this.meta = meta;
        this.type = type;
        this.date = date;
    }

    public Action(int id, String hash, String meta, int type, long date) {
        this.id = id;
        this.hash = hash;
        this.meta = meta;
        this.type = type;
        this.date = date;
    }

    public String getHash() {
        return hash;
    }

    public String getMeta() {
        return meta;
    }

    public int getType() {
        return type;
    }

    public long getDate() {
        return date;
    }
}
