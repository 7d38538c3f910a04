// Stand-in for NeoForge's ModConfigSpec: a builder of typed, commented config values, loaded from a
// small TOML subset (sections, key = value, arrays). Values read their default until loaded.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String[]> sectionComments;
    private volatile boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String[]> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : values) value.spec = this;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadDefaults() {
        for (ConfigValue<?> value : values) value.current = null;
        loaded = true;
    }

    /** Loads from TOML-ish text; missing or invalid entries keep their defaults. */
    public void load(String text) {
        Map<String, String> raw = parse(text);
        for (ConfigValue<?> value : values) value.accept(raw.get(String.join(".", value.path)));
        loaded = true;
    }

    static Map<String, String> parse(String text) {
        Map<String, String> out = new HashMap<>();
        String prefix = "";
        String[] lines = text.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            String line = stripComment(lines[i]).strip();
            if (line.isEmpty()) continue;
            if (line.startsWith("[") && line.endsWith("]") && !line.contains("=")) {
                String section = line.substring(1, line.length() - 1).strip();
                prefix = section.isEmpty() ? "" : section + ".";
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String key = unquote(line.substring(0, eq).strip());
            StringBuilder value = new StringBuilder(line.substring(eq + 1).strip());
            // An array may continue over several lines until its closing bracket.
            while (value.toString().startsWith("[") && !value.toString().endsWith("]") && i + 1 < lines.length) {
                value.append(' ').append(stripComment(lines[++i]).strip());
            }
            out.put(prefix + key, value.toString());
        }
        return out;
    }

    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == '#' && !quoted) return line.substring(0, i);
        }
        return line;
    }

    static String unquote(String text) {
        String s = text.strip();
        if (s.length() >= 2 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'"))) {
            return s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return s;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The defaults as a file, with comments, top-level values first. */
    public String toToml() {
        Map<List<String>, List<ConfigValue<?>>> bySection = new LinkedHashMap<>();
        bySection.put(List.of(), new ArrayList<>());
        for (ConfigValue<?> value : values) {
            bySection.computeIfAbsent(value.path.subList(0, value.path.size() - 1), k -> new ArrayList<>()).add(value);
        }
        StringBuilder out = new StringBuilder();
        Set<List<String>> commented = new HashSet<>();
        for (Map.Entry<List<String>, List<ConfigValue<?>>> section : bySection.entrySet()) {
            if (!section.getKey().isEmpty()) {
                out.append('\n');
                // Comments of enclosing sections without values of their own go before their first child.
                for (int depth = 1; depth <= section.getKey().size(); depth++) {
                    List<String> path = section.getKey().subList(0, depth);
                    if (!commented.add(List.copyOf(path))) continue;
                    for (String line : sectionComments.getOrDefault(path, new String[0])) out.append("# ").append(line).append('\n');
                }
                out.append('[').append(String.join(".", section.getKey())).append("]\n");
            }
            for (ConfigValue<?> value : section.getValue()) {
                for (String line : value.comment) out.append("# ").append(line).append('\n');
                out.append(value.path.getLast()).append(" = ").append(value.writeDefault()).append('\n');
            }
        }
        return out.toString();
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String[]> sectionComments = new HashMap<>();
        private String[] comment = new String[0];

        public Builder comment(String... lines) {
            comment = lines.clone();
            return this;
        }

        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            if (comment.length > 0) sectionComments.put(List.copyOf(path), comment);
            comment = new String[0];
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > path.size()) throw new IllegalArgumentException("Cannot pop " + count + " from " + path);
            for (int i = 0; i < count; i++) path.removeLast();
            return this;
        }

        private <T, V extends ConfigValue<T>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }

        private List<String> pathOf(String name) {
            List<String> full = new ArrayList<>(path);
            full.addAll(Arrays.asList(name.split("\\.")));
            return List.copyOf(full);
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathOf(name), defaultValue, comment));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(name), defaultValue, comment, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), defaultValue, comment, min, max));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Unclosed config section " + path);
            return new ModConfigSpec(values, Map.copyOf(sectionComments));
        }
    }

    /** Parses raw text as the same kind of value as the sample; null when it does not fit. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static @Nullable Object parseLike(Object sample, String raw) {
        String s = unquote(raw);
        try {
            if (sample instanceof Boolean) {
                return s.equals("true") ? Boolean.TRUE : s.equals("false") ? Boolean.FALSE : null;
            } else if (sample instanceof Integer) {
                return Integer.parseInt(s);
            } else if (sample instanceof Long) {
                return Long.parseLong(s);
            } else if (sample instanceof Double) {
                return Double.parseDouble(s);
            } else if (sample instanceof Enum<?> e) {
                for (Object constant : e.getDeclaringClass().getEnumConstants()) {
                    if (((Enum) constant).name().equalsIgnoreCase(s)) return constant;
                }
                return null;
            }
            return s;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String write(Object value) {
        if (value instanceof String s) return quote(s);
        if (value instanceof Enum<?> e) return quote(e.name());
        if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>();
            for (Object item : list) items.add(write(item));
            return "[" + String.join(", ", items) + "]";
        }
        return String.valueOf(value);
    }

    /**
     * There is no set or save, unlike NeoForge's ConfigValue, so a value changes only when the
     * spec loads new text.
     */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String[] comment;
        private final Function<String, T> parser;
        private @Nullable ModConfigSpec spec;
        private volatile @Nullable T current;

        ConfigValue(List<String> path, T defaultValue, String[] comment, Function<String, T> parser) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.parser = parser;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** The loaded value, or the default while no config is loaded. */
        @Override
        public T get() {
            // A spec that is not loaded, or an entry that was missing or invalid, gives the
            // default here, while NeoForge throws if a value is read before its config is loaded.
            T value = current;
            return spec != null && spec.isLoaded() && value != null ? value : defaultValue;
        }

        void accept(@Nullable String raw) {
            T parsed = raw == null ? null : parser.apply(raw);
            current = parsed;
        }

        String writeDefault() {
            return write(defaultValue);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String[] comment) {
            super(path, defaultValue, comment, raw -> (Boolean) parseLike(Boolean.FALSE, raw));
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String[] comment, int min, int max) {
            super(path, defaultValue, comment, raw -> {
                Object v = parseLike(0, raw);
                return v instanceof Integer i && i >= min && i <= max ? i : null;
            });
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, String[] comment, double min, double max) {
            super(path, defaultValue, comment, raw -> {
                Object v = parseLike(0.0D, raw);
                return v instanceof Double d && d >= min && d <= max ? d : null;
            });
        }
    }
}
