/*
 * Groups a list of TextStyle entries under a name. The name is fixed at construction, and the list
 * stays null until setItems is called.
 */
package com.cydalin.vlogit.effect.group;

import com.cydalin.vlogit.data.TextStyle;

import java.util.List;

public class EffectGroup {

    private String name;

    private List<TextStyle> items;

    public EffectGroup(String name){
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<TextStyle> getItems() {
        return items;
    }

    public void setItems(List<TextStyle> items) {
        this.items = items;
    }
}
