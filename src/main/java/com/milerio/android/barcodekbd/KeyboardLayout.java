/*
 * Maps each keyboard layout constant to the XML resource that defines its keys and to a label read
 * from string resources, and turns all constants into a sorted list of choices. getLabel feeds
 * SortItem, whose ordering puts SYSTEM first and the other layouts by label. List then copies the
 * sorted labels and constant names into two parallel arrays and records where a given layout
 * landed. Both lookups need a switch case for each constant, so a new constant falls to the
 * default branches until cases are added for it.
 */
package com.milerio.android.barcodekbd;

import android.content.Context;

import java.util.Arrays;

/**
 * This enumeration holds constants with the keyboard layouts.
 */
public enum KeyboardLayout {
    /**
     * System layout - same behaviour when using keyboard with default layout.
     */
    SYSTEM,
    /**
     * German layout.
     */
    DE,
    /**
     * Swiss-German layout.
     */
    DE_CH,
    /**
     * US-English layout.
     */
    EN_US,
    /**
     * Spanish layout.
     */
    ES,
    /**
     * Finnish layout.
     */
    FI,
    /**
     * French layout.
     */
    FR,
    /**
     * Canadian-French layout.
     */
    FR_CA,
    /**
     * French-Swiss layout.
     */
    FR_CH,
    /**
     * Italian layout.
     */
    IT,
    /**
     * Swiss-Italian layout.
     */
    IT_CH,
    /**
     * Hebrew layout.
     */
    IW,
    /**
     * Norwegian layout.
     */
    NB,
    /**
     * Dutch layout.
     */
    NL,
    /**
     * Belgium-Dutch layout.
     */
    NL_BE,
    /**
     * Russian layout.
     */
    RU,
    /**
     * Slovenian layout.
     */
    SL,
    /**
     * Serbian-Cyrillic.
     */
    SR,
    /**
     * Swedish layout.
     */
    SV;

    /**
     * @return Xml resource for configuration of keys of this keyboard.
     */
    public int getResourceXmlId() {
        // Any constant without its own case here, including one added later, falls to the default
        // and gets the US-English key resource.
        switch (this) {
        case SYSTEM:
            return R.xml.keyboard_qwerty;
        case DE:
            return R.xml.keyboard_letters_de;
        case DE_CH:
            return R.xml.keyboard_letters_de_ch;
        case EN_US:
            return R.xml.keyboard_letters_en_us;
        case ES:
            return R.xml.keyboard_letters_es;
        case FI:
            return R.xml.keyboard_letters_fi;
        case FR:
            return R.xml.keyboard_letters_fr;
        case FR_CA:
            return R.xml.keyboard_letters_fr_ca;
        case FR_CH:
            return R.xml.keyboard_letters_fr_ch;
        case IT_CH:
            return R.xml.keyboard_letters_it_ch;
        case IW:
            return R.xml.keyboard_letters_iw;
        case NB:
            return R.xml.keyboard_letters_nb;
        case NL_BE:
            return R.xml.keyboard_letters_fr;
        case RU:
            return R.xml.keyboard_letters_ru;
        case SL:
            return R.xml.keyboard_letters_sl;
        case SR:
            return R.xml.keyboard_letters_sr;
        case SV:
            return R.xml.keyboard_letters_sv;
        default:
            return R.xml.keyboard_letters_en_us;
        }
    }

    /**
     * @return Label of this keyboard.
     */
    public String getLabel(Context context) {
        int resLabelId;

        // Each case only picks a string resource id, and the lookup through context happens once
        // at the end. So context must be non-null for every constant that has a case.
        switch (this) {
        case SYSTEM:
            resLabelId = R.string.keyboard_layout_system;
            break;
        case DE:
            resLabelId = R.string.keyboard_layout_german;
            break;
        case DE_CH:
            resLabelId = R.string.keyboard_layout_swiss_german;
            break;
        case EN_US:
            resLabelId = R.string.keyboard_layout_us_english;
            break;
        case ES:
            resLabelId = R.string.keyboard_layout_spanish;
            break;
        case FI:
            resLabelId = R.string.keyboard_layout_finnish;
            break;
        case FR:
            resLabelId = R.string.keyboard_layout_french;
            break;
        case FR_CA:
            resLabelId = R.string.keyboard_layout_canada_french;
            break;
        case FR_CH:
            resLabelId = R.string.keyboard_layout_swiss_french;
            break;
        case IT_CH:
            resLabelId = R.string.keyboard_layout_swiss_italian;
            break;
        case IW:
            resLabelId = R.string.keyboard_layout_hebrew;
            break;
        case NB:
            resLabelId = R.string.keyboard_layout_norwegian;
            break;
        case NL_BE:
            resLabelId = R.string.keyboard_layout_belgium_dutch;
            break;
        case RU:
            resLabelId = R.string.keyboard_layout_russian;
            break;
        case SL:
            resLabelId = R.string.keyboard_layout_slovenian;
            break;
        case SR:
            resLabelId = R.string.keyboard_layout_serbian_cyrillic;
            break;
        case SV:
            resLabelId = R.string.keyboard_layout_swedish;
            break;

        case IT:
            resLabelId = R.string.keyboard_layout_italian;
            break;
        case NL:
            resLabelId = R.string.keyboard_layout_dutch;
            break;

        default:
            // A constant with no case gets its enum name as the label, unlocalized, and skips the
            // context lookup, so a new constant still shows up in the list.
            return name();
        }

        return context.getString(resLabelId);
    }

    /**
     * @return List created from this enumeration.
     */
    public List getList(Context context, KeyboardLayout selected) {
        // Reads no state of this constant. The result depends only on context and selected, so
        // calling this on any constant gives the same list.
        return new List(context, selected);
    }

    /**
     * Pairs a layout with its resolved label so Arrays.sort can order layouts by display text
     * while the constant stays attached to its label.
     */
    private static class SortItem implements Comparable<SortItem> {
        private KeyboardLayout keyboardLayout;
        private String label;

        public SortItem(KeyboardLayout keyboardLayout, String label) {
            this.keyboardLayout = keyboardLayout;
            this.label = label;
        }

        /*
         * SYSTEM always sorts first, the other layouts by label.
         */
        public int compareTo(SortItem another) {
            // Labels compare with String.compareTo, which is case-sensitive and goes by UTF-16
            // code units rather than locale rules, so an uppercase label sorts before a lowercase
            // one. Because values() holds SYSTEM once, two SYSTEM items are never compared.
            return (keyboardLayout == SYSTEM ? -1 : (another.keyboardLayout == SYSTEM ? 1 : label.compareTo(another.label)));
        }
    }

    /**
     * This class holds a list of all the available keyboard layouts.
     */
    public static class List {
        /**
         * entries and entryValues are parallel: index j holds the label and the constant name of
         * the same layout, in sorted order.
         */
        private String[] entries;
        private String[] entryValues;
        /**
         * Stays 0 when selected is null or not found. After sorting, position 0 holds SYSTEM, so
         * SYSTEM is the fallback.
         */
        private int selectedIndex;

        /**
         * Creates an instance from the specified keyboard layout.
         * 
         * @param context Current context.
         * @param selected Will be flagged as selected in the list.
         */
        public List(Context context, KeyboardLayout selected) {
            KeyboardLayout[] values = KeyboardLayout.values();
            SortItem[] items = new SortItem[values.length];
            int j;

            // Each label is resolved once here, and compareTo reads the stored label, so sorting
            // never calls getLabel again.
            for (j = 0; j < items.length; j++) {
                items[j] = new SortItem(values[j], values[j].getLabel(context));
            }
            Arrays.sort(items);

            this.entries = new String[values.length];
            this.entryValues = new String[values.length];
            for (j = 0; j < items.length; j++) {
                entries[j] = items[j].label;
                // Stores name() rather than the label, so KeyboardLayout.valueOf can turn a chosen
                // value back into the constant.
                entryValues[j] = items[j].keyboardLayout.name();
                if (items[j].keyboardLayout == selected) {
                    this.selectedIndex = j;
                }
            }
        }

        /**
         * @return Selected Index.
         */
        public int getSelectedIndex() {
            return selectedIndex;
        }

        /**
         * @return Entry Values.
         */
        public String[] getEntryValues() {
            // Returns the internal array itself, so a caller that writes into it changes this
            // list.
            return entryValues;
        }

        /**
         * @return Entries.
         */
        public String[] getEntries() {
            return entries;
        }
    }
}
