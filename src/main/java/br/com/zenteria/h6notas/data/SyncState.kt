/*
 * Names the sync states; the members carry no data or behaviour.
 */
package br.com.zenteria.h6notas.data

enum class SyncState { IDLE, OK, SYNCING, OFFLINE, PENDING, ERROR, LOCAL }
