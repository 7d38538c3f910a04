// Stand-in for Minecraft's TranslatableContents: a language key with arguments, resolved through Translations.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import org.jetbrains.annotations.Nullable;

public final class TranslatableContents implements ComponentContents {
    /**
     * Any letter counts as an argument slot here, while Minecraft allows only %s and %% and
     * otherwise shows the template unformatted.
     */
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String key;
    private final @Nullable String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public @Nullable String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    /** The resolved template split into literal strings and argument objects. */
    private List<Object> parts() {
        // The parts are resolved again on every visit, whereas Minecraft caches them per language.
        String template = Translations.getOrDefault(key, fallback != null ? fallback : key);
        List<Object> parts = new ArrayList<>();
        Matcher m = FORMAT.matcher(template);
        int last = 0;
        int next = 0;
        while (m.find()) {
            if (m.start() > last) parts.add(template.substring(last, m.start()));
            last = m.end();
            if ("%".equals(m.group(2))) {
                parts.add("%");
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // An out-of-range index is dropped here, while Minecraft shows the whole template
            // unformatted.
            if (index >= 0 && index < args.length) {
                parts.add(args[index] == null ? "null" : args[index]);
            }
        }
        if (last < template.length()) parts.add(template.substring(last));
        return parts;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (Object part : parts()) {
            Optional<T> r = part instanceof Component c ? c.visit(consumer, style)
                    : consumer.accept(style, part instanceof String s ? s : String.valueOf(part));
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof TranslatableContents t && t.key.equals(key)
                && Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() { return Objects.hash(key, fallback) * 31 + Arrays.hashCode(args); }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
