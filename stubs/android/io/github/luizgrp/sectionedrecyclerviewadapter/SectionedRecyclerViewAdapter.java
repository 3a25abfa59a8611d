// Stand-in for SectionedRecyclerViewAdapter (io.github.luizgrp.sectionedrecyclerviewadapter),
// which no registry serves. Only the members this project calls exist.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A RecyclerView adapter made of sections, laid out one after the other in the order they were
 * added; each section is its header row (if any) followed by its item rows.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final LinkedHashMap<String, StatelessSection> sections = new LinkedHashMap<>();
    /**
     * Every added section gets a number never used before, and its view types are derived from
     * it, so holders of a removed section are never handed to another one.
     */
    private final HashMap<StatelessSection, Integer> sectionNumbers = new HashMap<>();
    private final HashMap<Integer, StatelessSection> sectionsByNumber = new HashMap<>();
    private int nextSectionNumber;

    /** Adds the section under a generated key. */
    public void addSection(StatelessSection section) {
        addSection(UUID.randomUUID().toString(), section);
    }

    /** Adds the section under key, replacing any section already there. */
    public void addSection(String key, StatelessSection section) {
        StatelessSection old = sections.put(key, section);
        if (old != null) {
            sectionsByNumber.remove(sectionNumbers.remove(old));
        }
        int number = nextSectionNumber++;
        sectionNumbers.put(section, number);
        sectionsByNumber.put(number, section);
    }

    /** The section added under key, or null. */
    public StatelessSection getSection(String key) {
        return sections.get(key);
    }

    public void removeAllSections() {
        sections.clear();
        sectionNumbers.clear();
        sectionsByNumber.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (StatelessSection section : sections.values()) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        for (StatelessSection section : sections.values()) {
            int size = section.getSectionItemsTotal();
            if (position < size) {
                boolean header = section.hasHeader() && position == 0;
                return sectionNumbers.get(section) * 2 + (header ? TYPE_HEADER : TYPE_ITEM);
            }
            position -= size;
        }
        throw new IndexOutOfBoundsException("Invalid position");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StatelessSection section = sectionsByNumber.get(viewType / 2);
        boolean header = viewType % 2 == TYPE_HEADER;
        int layout = header ? section.parameters.headerResourceId : section.parameters.itemResourceId;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (StatelessSection section : sections.values()) {
            int size = section.getSectionItemsTotal();
            if (position < size) {
                if (section.hasHeader()) {
                    if (position == 0) {
                        section.onBindHeaderViewHolder(holder);
                        return;
                    }
                    position--;
                }
                section.onBindItemViewHolder(holder, position);
                return;
            }
            position -= size;
        }
        throw new IndexOutOfBoundsException("Invalid position");
    }
}
