package com.zennonix.app;

/**
 * Why the setup of the account stopped, as the setup error screen tells it.
 */
public enum SetupErrorType {
    NoError,
    UpgradeRequired,
    NoBlackBerryData,
    TemporaryServerError,
    PermanentServerError,
    InvalidSetupState,
    RestartRequired,
    VerifyDeviceTime,
    AttemptingReconnect,
    Disabled,
    FileNotValid,
    EmailNotValid,
    UnknownError
}
