package de.dorlaza.jiacvi.platform
