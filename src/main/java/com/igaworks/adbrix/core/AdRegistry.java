package com.igaworks.adbrix.core;

import com.igaworks.adbrix.model.AdItem;

import java.util.List;

/** Holds the ad config that the CPE views read; instance is the one in force (null before a config is had). */
public class AdRegistry {
    /**
     * Static and unsynchronized; readers must handle null until a config is set.
     */
    public static AdRegistry instance;

    private final Config config;

    /**
     * The config is held as given; no null check.
     */
    public AdRegistry(Config config) {
        this.config = config;
    }

    public Config getConfig() {
        return config;
    }

    /** The ad items of a config. */
    public static class Config {
        private final List<AdItem> items;

        public Config(List<AdItem> items) {
            this.items = items;
        }

        public List<AdItem> getItems() {
            return items;
        }
    }
}
