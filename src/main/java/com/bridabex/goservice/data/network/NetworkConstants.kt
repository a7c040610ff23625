/*
 * Holds the fixed values and form field names that AppService.login and refreshToken send to
 * connect/token.
 */
package com.bridabex.goservice.data.network

const val CLIENT_ID = "CLIENT_ID_PLACEHOLDER"

const val CLIENT_SECRET = "CLIENT_SECRET_PLACEHOLDER"

/**
 * Grant type values for a password sign-in and for a token refresh, sent under the grant_type
 * field.
 */
const val GRANT_TYPE = "password"

const val GRANT_TYPE_REFRESH_TOKEN = "refresh_token"

const val DEVICE_TYPE_VALUE = 2

/**
 * Two scopes in one space-separated value.
 */
const val SCOPE = "servicenet offline_access"

const val CLIENT_ID_PARAM = "client_id"

const val CLIENT_SECRET_PARAM = "client_secret"

const val USERNAME_PARAM = "username"

const val PASSWORD_PARAM = "password"

const val ACCESS_CODE_PARAM = "accesscode"

const val GRANT_TYPE_PARAM = "grant_type"

const val SCOPE_PARAM = "scope"

const val ACCOUNT_TYPE_PARAM = "account_type"

const val STORE_KEY_PARAM = "StoreNumber"

const val TENANT_ID_PARAM = "TenantId"

const val REFRESH_TOKEN_PARAM = "refresh_token"

const val BRAND_PARAM = "brand"

const val DEVICE_TYPE_PARAM = "deviceType"

const val APP_VERSION = "appversion"

const val APP_BUILD = "appBuild"

const val DEVICE_TOKEN = "deviceToken"
