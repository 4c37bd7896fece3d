/*
 * Maps an environment name to one of five fixed server environments, keeping the raw name
 * alongside.
 */
package com.garrobex.iceberg;

public final class ServerConfig {
    public String environmentName;
    public ServerEnvironment environment;

    public ServerConfig(String environmentName)	{

        // environment is null when the name matches none, while environmentName still holds the
        // given text.
        environment = ServerEnvironment.fromString(environmentName);
        this.environmentName = environmentName;
    }

    public enum ServerEnvironment {

        DEV("dev"),
        STR("str"),
        STAGING("staging"),
        BBMSTAGING("bbm-staging"),
        PRODUCTION("production");

        private final String value;

        ServerEnvironment(String value) {

            this.value = value;
        }

        @Override
        public String toString() {

            // Returns the lowercase value, so fromString(e.toString()) returns e.
            return this.value;
        }

        /**
         * Case-sensitive exact match against each value: bbm-staging gives BBMSTAGING, but Staging
         * or null gives null.
         */
        public static ServerEnvironment fromString(String text) {

            if (DEV.value.equals(text)) {
                return DEV;
            }
            else if (STR.value.equals(text)) {
                return STR;
            }
            else if (STAGING.value.equals(text)) {
                return STAGING;
            }
            else if (BBMSTAGING.value.equals(text)) {
                return BBMSTAGING;
            }
            else if (PRODUCTION.value.equals(text)) {
                return PRODUCTION;
            }

            return null;
        }
    }
}
