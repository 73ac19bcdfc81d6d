package br.com.zenteria.h6notas.ui

import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store

  /**
   * Api.post failures never reach the caller, so callers need no error handling.
   */
  suspend fun resendVerifyEmail() {
                // A failure shows its error instead of the notice
                runCatching { Api.post("auth/resend-verify") }
                    .onSuccess { Store.show("E-mail de verificação enviado ✉️") }
                    .onFailure { Store.show(it.message ?: "Não foi possível enviar o e-mail") }
            }
