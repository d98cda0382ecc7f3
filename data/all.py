"""Writes every data file into src/main/resources: python3 data/all.py (from any directory)."""
import config
import levels
import scripts
import sound
import sprites

for module in (sprites, config, scripts, sound, levels):
    module.main()
