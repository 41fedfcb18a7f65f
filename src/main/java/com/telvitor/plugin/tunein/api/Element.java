/*
 * A Gson data holder for one outline; only url is renamed, from the JSON key URL, and children
 * nests the same type for groups.
 */
package com.telvitor.plugin.tunein.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One outline of a TuneIn OPML answer (rendered as JSON): a station ("audio"), a link to another
 * listing ("link") or a group holding children (no type).
 */
public class Element {

    /**
     * The tag name, "outline" for every entry of a listing.
     */
    public String element;
    public String type;
    public String text;
    @SerializedName("URL")
    public String url;
    public String key;
    public String guide_id;
    public String subtext;
    public String image;
    public String is_event;
    public List<Element> children;

    /**
     * Gson calls this no-argument constructor when it builds an Element.
     */
    public Element() {
    }
}
