/*
 * Carries one ad item's id and the image URLs of its slideshow, nested as item, display and slide;
 * each object only holds the reference it was given.
 */
package com.igaworks.adbrix.model;

import java.util.List;

/** One ad item of the config: its id and how it is displayed (the slides' image URLs). */
public class AdItem {
    private final int id;
    private final Display display;

    public AdItem(int id, Display display) {
        this.id = id;
        this.display = display;
    }

    public int getId() {
        return id;
    }

    public Display getDisplay() {
        return display;
    }

    /**
     * Holds only the slide part of how an item is shown; getSlide returns whatever was passed in,
     * null included.
     */
    public static class Display {
        private final Slide slide;

        public Display(Slide slide) {
            this.slide = slide;
        }

        public Slide getSlide() {
            return slide;
        }
    }

    public static class Slide {
        private final List<String> imageUrls;

        public Slide(List<String> imageUrls) {
            this.imageUrls = imageUrls;
        }

        public List<String> getImageUrls() {
            return imageUrls;
        }
    }
}
