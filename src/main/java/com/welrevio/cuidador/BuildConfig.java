package com.welrevio.cuidador;

/** Campos de configuração da build. */
public final class BuildConfig {
    /** Endereço padrão do servidor (HTTPS). */
    public static final String SERVIDOR_PADRAO = "https://servidor.example";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 1;
    public static final String APPLICATION_ID = "com.welrevio.cuidador";
    public static final String BUILD_TYPE = "debug";
}
