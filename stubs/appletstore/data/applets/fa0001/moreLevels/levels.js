var moreLevels = [4, 5, 6];
