// Stand-in of the Paper 1.21 server API type org.bukkit.persistence.PersistentDataType: the value kinds a data container stores.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<C> getComplexType();

    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        Primitive(Class<T> type) { this.type = type; }

        public Class<T> getComplexType() { return type; }
    }
}
