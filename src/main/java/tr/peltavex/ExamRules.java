/*
 * Holds static rules for two exam layouts, chosen by an exam type string. Only "LGS" is special;
 * any other value, null included, selects the longer layout. The rules give subject and answer
 * lists, check a stored answer and a question count, count answer-key pages, and regroup items by
 * subject in first-seen order.
 */
package tr.peltavex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

public final class ExamRules {
    /**
     * A new array is built on every call, so a caller can change it without affecting other
     * callers.
     */
    public static String[] subjects(String examType) {
        return "LGS".equals(examType)
                ? new String[]{"Türkçe", "Matematik", "Fen Bilimleri", "T.C. İnkılap Tarihi ve Atatürkçülük", "Din Kültürü ve Ahlak Bilgisi", "Yabancı Dil"}
                : new String[]{"TYT Türkçe", "TYT Matematik", "TYT Geometri", "TYT Tarih", "TYT Coğrafya", "TYT Felsefe", "TYT Din Kültürü", "TYT Fizik", "TYT Kimya", "TYT Biyoloji", "AYT Matematik", "AYT Geometri", "AYT Fizik", "AYT Kimya", "AYT Biyoloji", "AYT Türk Dili ve Edebiyatı", "AYT Tarih-1", "AYT Coğrafya-1", "AYT Tarih-2", "AYT Coğrafya-2", "AYT Felsefe Grubu", "AYT Din Kültürü", "YDT Yabancı Dil"};
    }

    public static String[] answers(String examType) {
        return "LGS".equals(examType)
                ? new String[]{"Belirtilmedi", "A", "B", "C", "D"}
                : new String[]{"Belirtilmedi", "A", "B", "C", "D", "E"};
    }

    /**
     * Null or empty input becomes an empty string. "Belirtilmedi" and any letter outside the
     * type's list throw, so "E" is rejected for "LGS" but returned for other types.
     */
    public static String answer(String examType, String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        for (String answer : answers(examType)) {
            if (answer.equals(value) && !answer.equals("Belirtilmedi")) {
                return value;
            }
        }
        throw new IllegalArgumentException("Bu sınav türü için geçersiz cevap: " + value);
    }

    /**
     * A parse failure, a negative value, a value above max, or null text (trim throws and the
     * exception is caught) all end in the same IllegalArgumentException.
     */
    public static int count(String text, int max) {
        try {
            int value = Integer.parseInt(text.trim());
            if (value < 0 || value > max) {
                throw new Exception();
            }
            return value;
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Soru sayısı 0–" + max + " arasında olmalı.");
        }
    }

    /**
     * This is ceiling division by 48: 0 gives 0, 48 gives 1, 49 gives 2 and 100 gives 3.
     */
    public static int keyPages(int questionCount) {
        return (questionCount + 47) / 48;
    }

    // Groups items by key, keeping the order in which each key first appears.
    public static <T> ArrayList<T> ordered(List<T> source, Function<T, String> subject) {
        // Keys stay in insertion order and each list keeps source order, so items only move next
        // to earlier items with the same key. A null key forms its own group.
        LinkedHashMap<String, ArrayList<T>> groups = new LinkedHashMap<>();
        for (T item : source) {
            String key = subject.apply(item);
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<>());
            }
            groups.get(key).add(item);
        }
        ArrayList<T> result = new ArrayList<>();
        for (ArrayList<T> group : groups.values()) {
            result.addAll(group);
        }
        return result;
    }
}
