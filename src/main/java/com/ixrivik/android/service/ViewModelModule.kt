/*
 * Registers the view models with Koin as factories, so each request builds a new instance instead
 * of sharing one. Entries either reuse a named definition lambda or inline a constructor whose
 * arguments get() resolves by type.
 */
package com.ixrivik.android.service

import com.ixrivik.android.viewmodel.AuthViewModel
import com.ixrivik.android.viewmodel.NewAddressableCreatorViewModel
import com.ixrivik.android.viewmodel.SettingsViewModel
import com.ixrivik.android.viewmodel.BaseAddressableEditorViewModel
import com.ixrivik.android.viewmodel.AddressableViewModel
import com.ixrivik.android.viewmodel.ToDoViewModel
import com.ixrivik.android.viewmodel.FavouritesViewModel
import com.ixrivik.android.viewmodel.WallboardsViewModel

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * View Models
 */
internal val viewModelModule: Module = module {
    factory(definition = authViewModelDefinition)
    factory(definition = addressableViewModelDefinition)
    factory { ToDoViewModel(get(), get()) }
    factory { FavouritesViewModel(get()) }
    factory { WallboardsViewModel(get()) }
    factory(definition = SearchFragmentViewModelDefinition)
    factory(definition = InboxViewModelDefinition)
    factory(definition = AppointmentEditorViewModelDefinition)
    factory(definition = CalendarBarViewModelDefinition)
    factory { NewAddressableCreatorViewModel(get()) }
    factory(definition = settingsViewModelDefinition)
    factory { BaseAddressableEditorViewModel(get()) }
}
