package com.velvevio.cacomic;

import java.io.Serializable;

/**
 * One like of a comic: who gave it.
 */
public class LikeItem implements Serializable {
    private String name;
    private String id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }
}
