/*
 * A mutable holder that tracks one product's download: list position, last reported progress, code
 * and hash copied from a Product, an id, a hold flag and file counts. It also keeps references to
 * view holders from the two fragments, so progress can be drawn on whichever row shows the
 * product. Each field is read and written only through its own getter and setter.
 */
package it.gear.mobilereplica.model;

import it.gear.mobilereplica.mobile.fragments.EdicolaFragment;
import it.gear.mobilereplica.mobile.fragments.HeaderGridFragment;

public class DownloadProgressInfo {
    private int position;
    private int lastProgress;
    private String code;
    private String hash;
    private String id;
    private boolean onHold;
    /**
     * viewHolder and edicolaViewHolder are separate fields of the same type with separate
     * accessors, so setting one leaves the other unchanged.
     */
    private EdicolaFragment.EdicolaViewHolder viewHolder;
    private HeaderGridFragment.ViewHolder libraryViewHolder;

    /**
     * Both counters start at 0 and change only through their setters; nothing here works out a
     * ratio such as 3 of 12 files.
     */
    private int noOfFiles;
    private int downladedFiles;

    public DownloadProgressInfo() {

    }

    /**
     * Copies only the product's code and hash; every other field keeps its default until set.
     */
    public DownloadProgressInfo(Product product) {
        this.code = product.getProductCode();
        this.hash = product.getHash();
    }

    public EdicolaFragment.EdicolaViewHolder getEdicolaViewHolder() {
        return edicolaViewHolder;
    }

    public void setEdicolaViewHolder(EdicolaFragment.EdicolaViewHolder edicolaViewHolder) {
        this.edicolaViewHolder = edicolaViewHolder;
    }

    /**
     * Declared after its accessors; this is the field behind getEdicolaViewHolder and
     * setEdicolaViewHolder, not getViewHolder.
     */
    private EdicolaFragment.EdicolaViewHolder edicolaViewHolder;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getLastProgress() {
        return lastProgress;
    }

    public void setLastProgress(int lastProgress) {
        this.lastProgress = lastProgress;
    }

    public EdicolaFragment.EdicolaViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(EdicolaFragment.EdicolaViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isOnHold() {
        return onHold;
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }

    public HeaderGridFragment.ViewHolder getLibraryViewHolder() {
        return libraryViewHolder;
    }

    /**
     * The reference is held until the setter replaces it, for example with null.
     */
    public void setLibraryViewHolder(HeaderGridFragment.ViewHolder libraryViewHolder) {
        this.libraryViewHolder = libraryViewHolder;
    }

    public int getNoOfFiles() {
        return noOfFiles;
    }

    public void setNoOfFiles(int noOfFiles) {
        this.noOfFiles = noOfFiles;
    }

    public int getDownladedFiles() {
        return downladedFiles;
    }

    public void setDownladedFiles(int downladedFiles) {
        this.downladedFiles = downladedFiles;
    }
}
