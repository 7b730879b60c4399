/*
 * The stand-in Sponge data side: data keys read and offered on game objects (mapped onto the
 * world's own fields where the world has them), values, data containers and the NBT format, and
 * item stacks, item types and inventories over the world's stacks and inventories.
 */
package standin.sponge;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.spongepowered.api.ResourceKey;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.data.Key;
import org.spongepowered.api.data.value.Value;
import org.spongepowered.api.data.persistence.DataBuilder;
import org.spongepowered.api.data.persistence.DataContainer;
import org.spongepowered.api.data.persistence.DataQuery;
import org.spongepowered.api.data.persistence.DataView;
import org.spongepowered.api.item.ItemType;
import org.spongepowered.api.item.inventory.ItemStackSnapshot;
import org.spongepowered.api.item.inventory.Slot;
import org.spongepowered.api.item.inventory.entity.PlayerInventory;
import org.spongepowered.api.item.inventory.transaction.InventoryTransactionResult;
import org.spongepowered.api.registry.RegistryTypes;

final class SpongeData {
    private SpongeData() {
    }

    static String text(Component c) {
        return MiniMessage.miniMessage().serialize(c);
    }

    static Object registry(org.spongepowered.api.registry.RegistryType<?> type, String key) {
        return Sponge.game().registry(type).value(SpongeGame.key(key));
    }

    /** A value over a key's current reading. */
    static Value.Mutable<?> value(Key<?> key, Object element) {
        // Only get, asMutable and key are answered here, so calling set throws
        // UnsupportedOperationException, unlike Sponge's mutable values.
        return Face.of(Value.Mutable.class, new Object() {
            public Object get() {
                return element;
            }

            public Object asMutable() {
                return this;
            }

            public Key<?> key() {
                return key;
            }
        });
    }

    /** A data container: values by query, with views and lists of views kept as maps and lists of maps. */
    static final class View {
        final Map<String, Object> map;

        View(Map<String, Object> map) {
            this.map = map;
        }

        static DataContainer of(Map<String, Object> map) {
            return Face.of(DataContainer.class, new View(map));
        }

        private static Object plain(Object v) {
            if (v instanceof List<?> l) return l.stream().map(View::plain).toList();
            return Face.impl(v) instanceof View w ? w.map : v;
        }

        public Object set(DataQuery q, Object v) {
            // Values sit flat under the query's dotted string, so a.b set here is not found as b
            // inside a view at a, as it would be in Sponge's nested containers.
            this.map.put(q.asString('.'), plain(v));
            return this;
        }

        public Optional<String> getString(DataQuery q) {
            return Optional.ofNullable((String) this.map.get(q.asString('.')));
        }

        public Optional<Double> getDouble(DataQuery q) {
            return Optional.ofNullable((Number) this.map.get(q.asString('.'))).map(Number::doubleValue);
        }

        public Optional<Integer> getInt(DataQuery q) {
            return Optional.ofNullable((Number) this.map.get(q.asString('.'))).map(Number::intValue);
        }

        @SuppressWarnings("unchecked")
        public Optional<List<DataView>> getViewList(DataQuery q) {
            return Optional.ofNullable((List<Object>) this.map.get(q.asString('.')))
                    .map(l -> l.stream().map(m -> (DataView) of(new LinkedHashMap<>((Map<String, Object>) m))).toList());
        }
    }

    /** Sponge's NBT data format, writing the container as the stand-in world's NBT. */
    static final class NbtFormat {
        public void writeTo(OutputStream out, DataView view) throws IOException {
            // Writes a Java-serialized tag, not the NBT binary that Sponge's NBT format produces,
            // so only readFrom here can read it back.
            new ObjectOutputStream(out).writeObject(NbtOps.INSTANCE.fromJava(((View) Face.impl(view)).map));
        }

        @SuppressWarnings("unchecked")
        public DataContainer readFrom(InputStream in) throws IOException, ClassNotFoundException {
            return View.of(new LinkedHashMap<>((Map<String, Object>) NbtOps.INSTANCE.toJava((Tag) new ObjectInputStream(in).readObject())));
        }
    }

    static Object dataManager() {
        return Face.of(org.spongepowered.api.data.DataManager.class, new Object() {
            public DataContainer createContainer() {
                return View.of(new LinkedHashMap<>());
            }

            // The safety mode is ignored, so values set are never cloned as Sponge's cloning mode
            // does.
            public DataContainer createContainer(Object safety) {
                return createContainer();
            }

            // Any type gets a builder that reads an item stack from ItemType and Count, whereas
            // Sponge returns the builder registered for that type, if any.
            public Optional<DataBuilder<?>> builder(Class<?> type) {
                return Optional.of(Face.of(DataBuilder.class, new Object() {
                    public Optional<?> build(DataView view) {
                        Map<String, Object> m = ((View) Face.impl(view)).map;
                        return Optional.of(stack(new ItemStack(Item.byId((String) m.get("ItemType")), ((Number) m.get("Count")).intValue())));
                    }
                }));
            }
        });
    }

    record ItemTypeFace(Item item) {
        public ResourceKey key(Object registry) {
            return SpongeGame.key(this.item.toString());
        }
    }

    static org.spongepowered.api.item.inventory.ItemStack stack(ItemStack s) {
        return Face.of(org.spongepowered.api.item.inventory.ItemStack.class, new Stack(s, false));
    }

    static ItemStack mc(Object like) {
        return ((Stack) Face.impl(like)).stack;
    }

    static ItemStackSnapshot snapshot(ItemStack s) {
        ItemStackSnapshot snap = Face.subclass(Object.class, ItemStackSnapshot.class, Stack.class);
        Face.attach(snap, new Stack(s, true));
        return snap;
    }

    /**
     * An item stack, or a snapshot holding its own copy; a snapshot is a runtime class, since a
     * proxy cannot take the two copy() of its interfaces.
     */
    record Stack(ItemStack stack, boolean snap) {
        public ItemType type() {
            return (ItemType) registry(RegistryTypes.ITEM_TYPE, this.stack.getItem().toString());
        }

        public int quantity() {
            return this.stack.getCount();
        }

        public void setQuantity(int n) {
            this.stack.setCount(n);
        }

        public boolean isEmpty() {
            return this.stack.isEmpty();
        }

        public Object copy() {
            return this.snap ? snapshot(this.stack.copy()) : SpongeData.stack(this.stack.copy());
        }

        public Object asMutableCopy() {
            return asMutable();
        }

        public Object asMutable() {
            return SpongeData.stack(this.stack.copy());
        }

        public ItemStackSnapshot asImmutable() {
            return snapshot(this.stack.copy());
        }

        /**
         * Only the item type and count are written, without the content version and other data
         * that Sponge includes.
         */
        public DataContainer toContainer() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ItemType", this.stack.getItem().toString());
            m.put("Count", this.stack.getCount());
            return View.of(m);
        }
    }

    /** An inventory, a player's inventory or a slot over a world inventory. */
    record Inv(Inventory inv, int first, int size) {
        static PlayerInventory player(Inventory inv) {
            return Face.of(PlayerInventory.class, new Inv(inv, 0, inv.getContainerSize()));
        }

        public int capacity() {
            return this.size;
        }

        public List<Slot> slots() {
            return IntStream.range(this.first, this.first + this.size).mapToObj(i -> Face.of(Slot.class, new Inv(this.inv, i, 1))).toList();
        }

        public org.spongepowered.api.item.inventory.ItemStack peek() {
            // Reads the first slot of the range even when it is empty, while Sponge's peek gives
            // the first non-empty stack.
            return stack(this.inv.getItem(this.first).copy());
        }

        public void clear() {
            IntStream.range(this.first, this.first + this.size).forEach(i -> this.inv.setItem(i, ItemStack.EMPTY));
        }

        public InventoryTransactionResult offer(Object[] likes) {
            List<ItemStackSnapshot> rejected = new ArrayList<>();
            for (Object like : likes) {
                ItemStack s = mc(like).copy();
                if (!this.inv.add(s)) rejected.add(snapshot(s));
            }
            return Face.of(InventoryTransactionResult.class, new Object() {
                public List<ItemStackSnapshot> rejectedItems() {
                    return rejected;
                }
            });
        }
    }

    static Object factory(String of) {
        return switch (of) {
            case "ItemStack" -> new Object() {
                public Object empty() {
                    return stack(ItemStack.EMPTY);
                }
            };
            default -> throw new UnsupportedOperationException("factory " + of);
        };
    }

    static Object builder(String of) {
        return switch (of) {
            case "Inventory" -> new Object() {
                int slots;

                public Object slots(int n) {
                    this.slots = n;
                    return this;
                }

                public Object completeStructure() {
                    return this;
                }

                public Object plugin(Object plugin) {
                    return this;
                }

                public Object build() {
                    return Face.of(org.spongepowered.api.item.inventory.Inventory.class, new Inv(new Inventory(this.slots), 0, this.slots));
                }
            };
            case "EntityArchetype" -> SpongeWorld.archetype();
            default -> throw new UnsupportedOperationException("builder " + of);
        };
    }
}
