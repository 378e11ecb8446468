package com.cydalin.business.clipresource.bean;

/**
 * Version of one resource list, as the server names it ("featured", "style", "sticker" or
 * "filter").
 */
public class ResourceVersion {

    public String name;

    public int version;
}
