/*
 * Orders folders shallowest first, using the depth that Store reports for each folder id.
 */
package br.com.zenteria.h6notas.data

internal class FolderDepthComparator : Comparator<Folder> {
    override fun compare(o1: Folder, o2: Folder): Int {
        val a = Store.depth(o1.id)
        val b = Store.depth(o2.id)
        return compareValues(a, b)
    }
}
