package com.telmetec.app

import java.util.concurrent.CancellationException

/** Interne Abbruchursache bei Kontowechsel. */
class CarAccountChanged : CancellationException(
    "Konto geändert. Bibliothek neu öffnen.",
)
