/*
 * Keeps Store.online and Store.syncState in step with network callbacks, and starts a sync when
 * connectivity returns after being offline. Each callback launches its work in Store.scope and
 * does not run it on the callback thread.
 */
package br.com.zenteria.h6notas.data

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.launch

/**
 * Acompanha o estado da rede e, ao voltar, dispara a sincronização.
 */
internal class StoreNetworkCallback : ConnectivityManager.NetworkCallback() {
    /**
     * Only a change from false to true shows the message and syncs, so a second onAvailable while
     * already online does nothing more.
     */
    override fun onAvailable(network: Network) = Store.scope.launch {
        val wasOnline = Store.online
        Store.online = true
        if (!wasOnline) {
            Store.show("Conexão restabelecida — sincronizando…")
            Store.sync()
        }
    }.let { }

    override fun onLost(network: Network) = Store.scope.launch {
        Store.online = false
        // Logged-in users get OFFLINE; everyone else gets LOCAL.
        Store.syncState = if (Store.isLoggedIn()) SyncState.OFFLINE else SyncState.LOCAL
    }.let { }

    /**
     * Capability changes are ignored, so only availability and loss change the state.
     */
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = Unit
}
