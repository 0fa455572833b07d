/*
 * Empty base class that StorageDao extends; it declares no members.
 */
package cn.zalnevik.storage;

public class StorageBase {
}
