package com.landaren.platform.account.oversea.sdk.data.remote.entity

/** An auth-ticket (cross-app) sign-in answer: the same fields as a password sign-in's, and the tickets mean the same. */
typealias AppLoginByAuthTicketEntity = AppLoginByPasswordEntity
