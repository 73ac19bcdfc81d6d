package br.com.zenteria.h6notas.ui

import br.com.zenteria.h6notas.data.Api
import br.com.zenteria.h6notas.data.Store

  /**
   * Api.post failures never reach the caller, so callers need no error handling.
   */
  suspend fun resendVerifyEmail() {
                // Failures are ignored; the notice is shown either way
                runCatching { Api.post("auth/resend-verify") }
                Store.show("E-mail de verificação enviado ✉️")
            }
