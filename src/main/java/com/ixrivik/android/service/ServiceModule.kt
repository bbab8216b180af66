/*
 * Declares a Koin module that registers nine server API services, each as a single built by its
 * matching factory definition. Koin runs a factory the first time its type is requested and
 * returns that same instance for every later request in the same Koin context. The module must be
 * loaded into Koin before any of these types can be resolved.
 */
package com.ixrivik.android.service

import com.ixrivik.android.server.service.AddressableApiService
import com.ixrivik.android.server.service.ChatApiService
import com.ixrivik.android.server.service.CommunicationApiService
import com.ixrivik.android.server.service.EmailApiService
import com.ixrivik.android.server.service.FavouritesApiService
import com.ixrivik.android.server.service.PhoneApiService
import com.ixrivik.android.server.service.SettingsApiService
import com.ixrivik.android.server.service.ToDoApiService
import com.ixrivik.android.server.service.WallboardApiService

import org.koin.dsl.module

val serviceModule = module {
  //server
  single<AddressableApiService>(definition = AddressableApiServiceFactory)
  // The explicit type argument is the binding key, so consumers must request exactly this
  // interface type.
  single<ChatApiService>(definition = ChatApiServiceFactory)
  single<CommunicationApiService>(definition = CommunicationApiServiceFactory)
  single<EmailApiService>(definition = EmailApiServiceFactory)
  single<FavouritesApiService>(definition = FavouritesApiServiceFactory)
  single<PhoneApiService>(definition = PhoneApiServiceFactory)
  single<SettingsApiService>(definition = SettingsApiServiceFactory)
  single<ToDoApiService>(definition = ToDoApiServiceFactory)
  single<WallboardApiService>(definition = WallboardApiServiceFactory)

}
