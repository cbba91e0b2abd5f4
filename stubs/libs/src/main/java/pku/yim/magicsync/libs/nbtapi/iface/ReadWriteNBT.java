// Stand-in for NBT-API's ReadWriteNBT interface (not the real library): an NBT compound that can be read and written.
package pku.yim.magicsync.libs.nbtapi.iface;

public interface ReadWriteNBT {
}
