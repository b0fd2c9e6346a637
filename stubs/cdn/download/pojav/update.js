warriors-2026.12 | ${BASE}files/warriors-core.jar | ${BASE}files/warriors-ui.jar | ${BASE}files/warriors.cfg@path=config
